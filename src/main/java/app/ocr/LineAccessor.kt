/*
 * Adapts a BlockDetector to a one-argument function: an Int index yields the top or left of that
 * line box, and a TextLine yields its NFKC-normalized text.
 */
package app.ocr

import java.text.Normalizer

/**
 * Reads from a [BlockDetector]: kind 0 gives the top of a line box, kind 1 its left, any other kind the
 * NFKC-normalized text of a line.
 */
internal class LineAccessor(
    private val detector: BlockDetector,
    private val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * The argument's type must match the kind, otherwise the cast throws ClassCastException.
     */
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val index = value as Int
                return detector.boxes[index].top
            }
            1 -> {
                val index = value as Int
                return detector.boxes[index].left
            }
            else -> {
                val line = value as TextLine
                return Normalizer.normalize(line.text, Normalizer.Form.NFKC)
            }
        }
    }
}
