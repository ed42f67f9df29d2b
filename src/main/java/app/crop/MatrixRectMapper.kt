/*
 * Converts a bitmap-space Rect to view coordinates by copying it into a new RectF and mapping that
 * copy through the receiver's current imageMatrix, leaving the input untouched.
 */
package app.crop

import android.graphics.Rect
import android.graphics.RectF

class MatrixRectMapper(receiver: CropView) : (Rect) -> RectF {
    private val receiver = receiver
    override fun invoke(rect: Rect): RectF {
        val result = RectF(rect)
        this.receiver.imageMatrix.mapRect(result)
        return result
    }
}
