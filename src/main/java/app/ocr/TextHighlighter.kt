/*
 * Extends BlockConverter with two hooks that share one set of OCR box indices. Each layout node it
 * visits adds to that set the OCR boxes it covers. nodeText decides from its overlap with the root
 * whether a node's own text is kept. extractMarked takes nodes cut by the root edge and extracts
 * their full text. It finds where the first and last covered OCR lines begin and end in that text,
 * then trims the runs to that span.
 */
package app.ocr

import app.ocr.TextUtils2.concatLines
import app.text.findMatchOffset
import java.text.Normalizer

/**
 * A [BlockConverter] that records which of the given OCR [boxes] are covered by the layout nodes.
 * For a node that lies only partly inside the root box, it emits the part of the node's text
 * between the first and the last covered OCR line, or the OCR text itself when that part cannot
 * be located in the node's text.
 */
class TextHighlighter(
    root: BoundingBox, val boxes: ArrayList<BoundingBox>, private val recognizer: LineRecognizer
) : BlockConverter(root) {
    /**
     * Indices into boxes covered by any node seen so far; both hooks add to it and nothing here
     * removes entries.
     */
    val matched = HashSet<Int>()

    override fun nodeText(node: LayoutNode): String? {
        if (node.isImage() || node.bounds.isEmpty) return null
        val overlaps = boxes.indices.filter { i ->
            val overlap = node.bounds.intersectionArea(boxes[i])
            // A box counts when the shared area exceeds 30% of the smaller of the two areas, e.g.
            // a 2000-unit node and a 1000-unit box need more than 300 in common.
            overlap > 0.3 * minOf(node.bounds.area(), boxes[i].area())
        }
        matched.addAll(overlaps)
        // Null unless at least half of the node's area lies inside root, so mostly outside nodes
        // contribute no text while their boxes still count as matched.
        return node.text.takeIf { node.bounds.isMostlyWithin(root, 0.5) }
    }

    override fun extractMarked(node: LayoutNode): List<TextRun>? {
        if (node.bounds.isEmpty) return null
        val contained = node.bounds.intersectionArea(root).toDouble() / node.bounds.area()
        // Only nodes with more than 5% and less than 95% of their area inside root, and at least
        // 80 units tall, are handled here; the rest get null.
        if (contained <= 0.05 || contained >= 0.95 || node.bounds.run { bottom - top } < 80) return null
        val inBox = node.bounds.intersect(root)
        // A box counts when over half of it lies in the node's visible part; sorting by top, then
        // left, makes the first and last indices the top and bottom OCR lines.
        val overlaps = boxes.indices.filter { i ->
            boxes[i].intersectionArea(inBox) > 0.5 * boxes[i].area()
        }.sortedWith(compareBy<Int>({ boxes[it].top }, { boxes[it].left }))
        matched.addAll(overlaps)
        // An empty list, not null, when the node is partial but no OCR line falls in it.
        if (overlaps.isEmpty()) return emptyList()
        // The converter's root spans about ±2^30 units instead of root, so the node's text is
        // extracted against a box far larger than root.
        val segments = BlockConverter(
            BoundingBox(-(1 shl 30), -(1 shl 30), (1 shl 30) - 1, (1 shl 30) - 1)
        ).extractText(node)
        val layoutText = segments.concatLines()
        val ocrPrefix = Normalizer.normalize(
            recognizer.recognizeLines(listOf(overlaps.first()))[0].text, Normalizer.Form.NFKC
        )
        val prefixStart = findMatchOffset(layoutText, ocrPrefix, true)
        val ocrSuffix = Normalizer.normalize(
            recognizer.recognizeLines(listOf(overlaps.last()))[0].text, Normalizer.Form.NFKC
        )
        val suffixEnd = findMatchOffset(layoutText, ocrSuffix, false)
        // If either line is not found, or the end does not come after the start, the recognized
        // text of every covered box is joined with spaces into one run.
        return if (prefixStart == null || suffixEnd == null || suffixEnd <= prefixStart) {
            listOf(TextRun(recognizer.recognizeLines(overlaps).joinToString(" ") { it.text }))
        } else {
            // Cut every segment down to the characters that fall within [prefixStart, suffixEnd).
            val runs = ArrayList<TextRun>()
            var offset = 0
            for (seg in segments) {
                // Example: segments "Hello " and "world", range [3, 8): the first gives "lo " (3
                // to 6), the second, at offset 6, gives "wo" (6 to 8).
                val start = maxOf(prefixStart, offset)
                val end = minOf(suffixEnd, seg.text.length + offset)
                if (start < end) {
                    runs.add(seg.copy(text = seg.text.substring(start - offset, end - offset)))
                }
                // offset is the start of the next segment within layoutText.
                offset += seg.text.length
            }
            runs
        }
    }
}
