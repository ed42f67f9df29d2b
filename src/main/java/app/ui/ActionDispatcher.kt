/*
 * Acts as one callback object whose `kind` picks one of four jobs, with `target` and `state`
 * holding whatever that job needs. Kind 0 reflows one text paragraph at a time and keeps
 * indentation state between calls in two shared refs. Kind 1 passes QR results to a crop view, and
 * kind 2 turns recognised text blocks into clipboard text. Any other kind forwards a
 * scroll-capture outcome.
 */
package app.ui

import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import app.crop.CropView2
import app.qr.QrCode
import app.ocr.Block
import app.ocr.CodeBlock
import app.ocr.HeadingBlock
import app.ocr.ListItemBlock
import app.ocr.ParagraphBlock
import app.ocr.QuoteBlock
import app.ocr.TableBlock
import app.ocr.TextUtils2.concatInline
import app.ocr.TextUtils2.concatLines
import app.ocr.TextUtils2.concatWords
import app.ocr.TextUtils2.escapeHtml
import app.ocr.TextUtils2.normalizeSpaces
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.capture.ScrollCapture
import kotlin.jvm.internal.Ref

class ActionDispatcher(@JvmField val target: Any?, @JvmField val kind: Int, @JvmField val state: Any?) : (Any?) -> Any? {
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(input: Any?): Any? {
    // Each branch casts `input`, `target` and `state` unchecked, so a `kind` paired with the wrong
    // objects fails with a `ClassCastException`.
    when (kind) {
      0 -> {
        val para = input as String
        // A blank paragraph leaves `indents` empty, which makes `allIndented` true, so
        // `indents.first()` below is never reached on empty input and the result is an empty
        // string.
        val lines = para.lines().filter { !it.isBlank() }
        // Each kept line has a non-whitespace character, so every indent is a real column and
        // never -1.
        val indents = lines.map { line -> line.indexOfFirst { !it.isWhitespace() } }
        val indentRef = target as Ref.ObjectRef<Int?>
        val previousIndent = indentRef.element
        // every line is indented by at least eight columns
        val allIndented = indents.all { it >= 8 }
        // the paragraph continues an indented block started by an earlier paragraph
        val continuesIndent = !allIndented && previousIndent != null &&
            indents.first() <= (indents.drop(1).minOrNull() ?: indents.first()) &&
            indents.min() <= previousIndent
        // The three cases give three layouts: all-indented lines are trimmed and kept on separate
        // lines; a continuation keeps its relative indentation; anything else is joined into
        // running text.
        val processed = when {
          allIndented -> lines.joinToString("\n") { it.trim() }
          continuesIndent -> para.trimIndent().trim('\n')
          else -> {
            val trimmed = lines.map { it.trim() }
            buildString {
              trimmed.forEachIndexed { index, line ->
                val breakBefore = index > 0 && (MarkdownText.listMarker.containsMatchIn(line) ||
                    MarkdownText.ruleLine.matches(line) ||
                    MarkdownText.ruleLine.matches(trimmed[index - 1]) ||
                    MarkdownText.commentPrefix.containsMatchIn(trimmed[index - 1]))
                // Lines are joined with a space unless one of the break tests holds, so "foo" then
                // "bar" becomes "foo bar".
                if (index > 0) append(if (breakBefore) "\n" else " ")
                append(MarkdownText.repeatedSpaces.replace(line, " "))
              }
            }
          }
        }
        val continuationRef = state as Ref.BooleanRef
        // The flag is set to true here and cleared below; no branch here sets it back to false on
        // its own.
        if (continuesIndent) continuationRef.element = true
        // A paragraph containing "TERMS AND CONDITIONS" always resets both refs below.
        if (!para.contains("TERMS AND CONDITIONS")) {
          if (continuesIndent && para.trimEnd().endsWith("limitations under the License.")) {
            // Inside this branch the paragraph lacks "TERMS AND CONDITIONS", so the remembered
            // indent is cleared together with the flag.
            indentRef.element = if (para.contains("END OF TERMS AND CONDITIONS")) indents.min() else null
            continuationRef.element = false
            return processed
          }
          // The refs are left untouched unless every line is indented while a continuation is
          // running.
          if (!allIndented || !continuationRef.element) return processed
        }
        // The indent is remembered only from a paragraph containing "END OF TERMS AND CONDITIONS".
        // For example, indents [8, 10] store 8, so later paragraphs with a minimum indent of 8 or
        // less can continue it.
        indentRef.element = if (para.contains("END OF TERMS AND CONDITIONS")) indents.min() else null
        continuationRef.element = false
        return processed
      }
      1 -> {
        val codes = input as List<QrCode>
        val scanned = state as Bitmap?
        if ((target as CropView2).bitmap === scanned) target.imageView.setQrCodes(codes)
        return Unit
      }
      2 -> {
        val blocks = input as List<Block>
        (target as CropView2).run {
          // The pending task is cleared and the scan button is restored whether or not any text
          // was found.
          pendingTask = null
          scanButton.isEnabled = true
          scanButton.alpha = 1f
          if (blocks.isEmpty()) {
            // Removing the earlier hide callback first means only one is queued, so the "no text"
            // label stays for a full 3 seconds.
            removeCallbacks(hideQrRunnable)
            qrResultLabel.apply { setText(R.string.no_text_found); visibility = View.VISIBLE }
            postDelayed(hideQrRunnable, 3_000)
          } else {
            rememberCrop(state as Rect?)
            val prefs = context.getSharedPreferences("cts", Context.MODE_PRIVATE)
            // Markdown with HTML is the default when the preference was never stored.
            val markdownEnabled = prefs.getBoolean("copy_text_markdown", true)
            val clip = if (markdownEnabled) {
              val md = buildString {
                var previous: Block? = null
                for (b in blocks) {
                  // Consecutive list items are separated by one newline and every other pair of
                  // blocks by a blank line.
                  if (previous != null) append(if (previous is ListItemBlock && b is ListItemBlock) "\n" else "\n\n")
                  val text = when (b) {
                    is HeadingBlock -> "#".repeat(b.level.coerceIn(1, 3)) + " " + b.text.concatWords().replace("  \n", " ")
                    is ParagraphBlock -> (if (b.indent) "  " else "") + b.text.concatWords()
                    is ListItemBlock -> (if (b.indent) "  " else "") + b.marker + " " + b.text.concatWords().replace("\n", "\n" + " ".repeat(b.marker.length + 1 + (if (b.indent) 2 else 0)))
                    is CodeBlock -> "```\n" + b.text.trim('\n') + "\n```"
                    is QuoteBlock -> "> " + b.items.concatWords().replace("\n", "\n> ")
                    else -> buildString {
                      b as TableBlock
                      // Every row is padded with empty cells to the widest row's length, and pipes
                      // in cells are escaped.
                      val cols = b.rows.maxOf { row -> row.size }
                      val aligned = b.rows.map { row -> (row + List(cols - row.size) { "" }).map { c -> c.replace("|", "\\|").trim() } }
                      // With 2 columns the separator row becomes "|---|---|".
                      append("| ").append(aligned.first().joinToString(" | ")).append(" |\n|").append("---|".repeat(cols))
                      aligned.drop(1).forEach { append("\n| ").append(it.joinToString(" | ")).append(" |") }
                    }
                  }
                  append(text)
                  previous = b
                }
              }
              val html = buildString {
                var openList: String? = null
                for (b in blocks) {
                  // A marker starting with a digit makes an ordered list.
                  val listTag = (b as? ListItemBlock)?.let { li -> if (li.marker[0].isDigit()) "ol" else "ul" }
                  // A list is closed whenever the tag changes. Because `openList` becomes null
                  // after a non-list block, ul items followed by an ol item produce "</ul><ol>".
                  if (openList != null && listTag != openList) append("</$openList>")
                  if (listTag != null && listTag != openList) append("<$listTag>")
                  val item = when (b) {
                    is HeadingBlock -> "<h${b.level}>${b.text.concatInline()}</h${b.level}>"
                    is ParagraphBlock -> "<p>${b.text.concatInline()}</p>"
                    is ListItemBlock -> "<li>${b.text.concatInline()}</li>"
                    is CodeBlock -> "<pre><code>${b.text.trim('\n').escapeHtml()}</code></pre>"
                    is QuoteBlock -> "<blockquote>${b.items.concatInline()}</blockquote>"
                    else -> buildString { b as TableBlock; append("<table>"); b.rows.forEachIndexed { ri, row -> val t = if (ri == 0) "th" else "td"; append("<tr>"); row.forEach { append("<$t>"); append(it.escapeHtml()); append("</$t>") }; append("</tr>") }; append("</table>") }
                  }
                  append(item)
                  openList = listTag
                }
                if (openList != null) append("</$openList>")
              }
              // The HTML goes into the clip together with the Markdown text, which is normalised
              // and ends in exactly one newline.
              ClipData.newHtmlText("text", md.normalizeSpaces().trimEnd() + "\n", html.normalizeSpaces())
            } else {
              val plain = buildString {
                var previous: Block? = null
                for (b in blocks) {
                  if (previous != null) append(if (previous is ListItemBlock && b is ListItemBlock) "\n" else "\n\n")
                  val text = when (b) {
                    is HeadingBlock -> b.text.concatLines()
                    is ParagraphBlock -> (if (b.indent) "  " else "") + b.text.concatLines()
                    is ListItemBlock -> (if (b.indent) "  " else "") + (if (b.marker == "-") "•" else b.marker) + " " + b.text.concatLines()
                    is CodeBlock -> b.text.trim('\n')
                    is QuoteBlock -> b.items.concatLines()
                    else -> (b as TableBlock).rows.joinToString("\n") { it.joinToString(" ") }
                  }
                  append(text)
                  previous = b
                }
              }
              ClipData.newPlainText("text", plain.normalizeSpaces().trimEnd() + "\n")
            }
            ScrollshotUtils.copyToClipboard(context, clip, R.string.text_copied)
            // The `onCancel` callback, if one is set, runs only after text was copied, not when
            // nothing was found.
            callbacks?.onCancel()
          }
        }
        return Unit
      }
      else -> {
        val out = input as ScrollCapture.Outcome
        // The outcome is handed to the callback taken from `state`.
        return (state as (ScrollCapture.Outcome) -> Unit)(out)
      }
    }
  }
}
