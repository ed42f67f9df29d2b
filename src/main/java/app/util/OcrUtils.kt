/*
 * Helpers of the text layout code: means of measured sizes, dropping a marker from styled runs,
 * applying a node's style ranges to its text, collecting the bounds of a layout tree and folding
 * text for loose comparison.
 */
package app.util

import android.graphics.Typeface
import app.ocr.BoundingBox
import app.ocr.LayoutNode
import app.ocr.StyleRange
import app.ocr.TextRun
import java.text.Normalizer

/** The mean of the values, 0 for none. */
fun average(values: List<Float>): Float = if (values.isEmpty()) 0f else values.sum() / values.size

/** The largest value, 0 for none. */
fun List<Float>.maxOrZero(): Float = maxOrNull() ?: 0f

/** Drops the first [count] characters of the runs' joined text, keeping each run's style. */
fun dropLeadingChars(runs: List<TextRun>, count: Int): ArrayList<TextRun> {
    val out = ArrayList<TextRun>()
    var left = count
    for (run in runs) {
        if (left >= run.text.length) {
            left -= run.text.length
            continue
        }
        out.add(if (left > 0) run.copy(text = run.text.substring(left)) else run)
        left = 0
    }
    return out
}

/**
 * Cuts the text into runs at the edges of the style ranges. A range's style is a Typeface style
 * (bold, italic or both); characters outside every range are plain.
 */
fun applyStyles(text: String, spans: List<StyleRange>?): List<TextRun> {
    if (spans.isNullOrEmpty()) return listOf(TextRun(text))
    val cuts = sortedSetOf(0, text.length)
    for (s in spans) {
        cuts.add(s.start.coerceIn(0, text.length))
        cuts.add(s.end.coerceIn(0, text.length))
    }
    val edges = cuts.toList()
    val out = ArrayList<TextRun>()
    for (i in 0 until edges.size - 1) {
        val start = edges[i]
        val style = spans.filter { it.start <= start && start < it.end }.fold(0) { acc, s -> acc or s.style }
        out.add(TextRun(text.substring(start, edges[i + 1]), style and Typeface.BOLD != 0, style and Typeface.ITALIC != 0))
    }
    return out
}

/** Adds the bounds of [node] and of every node below it. */
fun collectBounds(node: LayoutNode, out: ArrayList<BoundingBox>) {
    out.add(node.bounds)
    for (child in node.children) collectBounds(child, out)
}

/** Adds the bounds of [node] and of the nodes below it that hold non-blank text of their own. */
fun collectTextBounds(node: LayoutNode, out: ArrayList<BoundingBox>) {
    if (node.text?.isNotBlank() == true) out.add(node.bounds)
    for (child in node.children) collectTextBounds(child, out)
}

/** NFKC-folded, lower-case letters and digits only, so that OCR and tree text compare loosely. */
fun normalizeForMatch(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase().filter { it.isLetterOrDigit() }
