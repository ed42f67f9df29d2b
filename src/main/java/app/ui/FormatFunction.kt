/*
 * Maps one value to another according to kind, so a single class serves as the per-item transform
 * for joins and text conversions over recognized text runs, lines and frame elements. Kinds 2 and
 * 5 render a TextRun as HTML and as Markdown, kind 1 tab-joins a list by passing each item through
 * kind 4, and any kind above 9 describes FrameElements. Each branch casts its input, so the caller
 * must pass the type that kind expects.
 */
package app.ui

import app.ocr.OcrLine
import app.ocr.TextRun
import app.ocr.WordLine
import app.ocr.htmlEscape
import eu.belnevik.circletoshare.capture.FrameElements
import eu.belnevik.circletoshare.capture.ScrollPicture

class FormatFunction(val kind: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? =
        when (kind) {
            0 -> (o as String).trim()
            1 -> (o as List<*>).joinToString("\t", transform = FormatFunction(4) as (Any?) -> CharSequence)
            // The wrapping order puts code innermost and bold outermost: a bold, italic code run
            // "a" becomes <b><i><code>a</code></i></b>.
            2 -> (o as TextRun).let { run ->
                var s = htmlEscape(run.text).replace("\n", "<br>")
                if (run.code) s = "<code>$s</code>"
                if (run.italic) s = "<i>$s</i>"
                if (run.bold) "<b>$s</b>" else s
            }
            3 -> (o as TextRun).text
            4 -> (o as String).trim()
            5 -> (o as TextRun).let { run ->
                val s = run.text
                val trimmed = s.trim()
                if (trimmed.isEmpty() || trimmed == "\n") {
                    s.replace("\n", "  \n")  // two trailing spaces make a Markdown line break
                } else {
                    // Whitespace around the run stays outside the markers. For example, a bold run
                    // " a_b " gives start " ", end " ", inner "a\_b", and the result " **a\_b** ".
                    val start = s.substring(0, s.indexOf(trimmed))
                    val end = s.substring(start.length + trimmed.length)
                    val inner = trimmed.let { t ->
                        if (!run.bold && !run.italic) t
                        else {
                            // escape the characters Markdown reads as emphasis
                            Regex("[*_]").replace(t) { "\\" + it.value }
                        }
                    }
                    val marker = when {
                        run.code -> "`"
                        run.bold && run.italic -> "***"
                        run.bold -> "**"
                        run.italic -> "*"
                        else -> ""
                    }
                    var formatted = trimmed
                    // Code spans take the unescaped trimmed text, because escaping is only applied
                    // for the emphasis markers.
                    if (run.code) formatted = marker + trimmed + marker
                    else if (marker.isNotEmpty()) formatted = marker + inner + marker
                    (start + formatted + end).replace("\n", "  \n")
                }
            }
            6 -> (o as WordLine).toText(false)
            7 -> Z0.a_2.E((o as OcrLine).top / 20)
            8 -> (o as OcrLine).left
            9 -> (o as OcrLine).text
            else -> ScrollPicture.describeElements(o as FrameElements)
        }
}
