/*
 * Pairs a source grid with its detected line boxes and the scale, padding and offset that map the
 * boxes back onto that grid.
 */
package app.ocr

class LineGroup(
    @JvmField val source: IntGrid,
    @JvmField val rois: ArrayList<FloatArray>,
    @JvmField val scaleX: Float,
    @JvmField val scaleY: Float,
    @JvmField val padding: Int,
    @JvmField val offsetX: Int,
    @JvmField val offsetY: Int,
) {
    /**
     * With scaleX 2 and offsetX 10, a left edge of 5 maps to 20; y values subtract padding before
     * scaling.
     */
    fun mapToSource(b: FloatArray): FloatArray {
        return floatArrayOf(
            (b[0] * scaleX) + offsetX,
            ((b[1] - padding) * scaleY) + offsetY,
            (b[2] * scaleX) + offsetX,
            ((b[3] - padding) * scaleY) + offsetY,
        )
    }
}
