/*
 * Pairs a source grid with its detected line boxes and the scale, crop and padding that map the
 * boxes back onto that grid.
 */
package app.ocr

class LineGroup(
    @JvmField val source: IntGrid,
    @JvmField val rois: ArrayList<FloatArray>,
    @JvmField val scaleX: Float,
    @JvmField val scaleY: Float,
    @JvmField val cropTop: Int,
    @JvmField val padLeft: Int,
    @JvmField val padTop: Int,
) {
    /**
     * With scaleX 2 and padLeft 10, a left edge of 5 maps to 20; y values subtract cropTop before
     * scaling.
     */
    fun mapToSource(b: FloatArray): FloatArray {
        return floatArrayOf(
            (b[0] * scaleX) + padLeft,
            ((b[1] - cropTop) * scaleY) + padTop,
            (b[2] * scaleX) + padLeft,
            ((b[3] - cropTop) * scaleY) + padTop,
        )
    }
}
