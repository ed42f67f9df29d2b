/*
 * Applies pinch zoom and two-finger pan to CropView.zoomMatrix while keeping the crop rectangle
 * fixed on the image. onScaleBegin cancels any edit in progress and stores the focus as the
 * anchor. Each onScale converts the crop to image coordinates and changes the matrix. It then
 * clamps the zoom and keeps the image within the display frame. Finally, it maps the crop back to
 * the screen through the updated imageMatrix.
 */
package app.crop

import android.graphics.Matrix
import android.graphics.RectF
import android.view.ScaleGestureDetector

/**
 * Обрабатывает жест масштабирования (pinch) в CropView.
 *
 * Ограничивает масштаб диапазоном [1x, 6x] и сохраняет рамку кадрирования
 * в координатах изображения на время изменения матрицы.
 *
 * @param cropView CropView для обновления матрицы и рамки.
 */
class CropScaleListener(private val cropView: CropView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // After a long press has fired, returning false makes the detector ignore this pinch.
        // Otherwise the saved crop and label state are restored, and the resize, freehand and snap
        // states are cleared so the pinch does not also edit the crop.
        if (cropView.suppressed) return false
        cropView.waitingForRelease = true
        cropView.selectionRect = cropView.savedCropRect
        cropView.showQrLabels = cropView.savedShowQrLabels
        cropView.touchMode = TouchMode.NONE
        cropView.resizeHandles = 0
        cropView.clearFreehand()
        cropView.clearSnapLocks()
        cropView.invalidate()
        cropView.anchorX = detector.focusX
        cropView.anchorY = detector.focusY
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleFactor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY

        // Панорамирование — сдвиг фокуса относительно anchor, позиции предыдущего события.
        val dx = detector.focusX - cropView.anchorX
        val dy = detector.focusY - cropView.anchorY

        val bmp = cropView.bitmap
        if (bmp != null && cropView.width != 0 && cropView.height != 0) {
            // The crop is copied into image coordinates through the inverse matrix before the zoom
            // changes. Reading it after the change would map it with the new matrix and shift it.
            val savedCrop = cropView.selectionRect?.let { RectF(it).also { r -> cropView.inverseMatrix.mapRect(r) } }

            cropView.zoomMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
            cropView.zoomMatrix.postTranslate(dx, dy)

            // ── зум-лимиты через getValues() ──
            val v = FloatArray(9)
            cropView.zoomMatrix.getValues(v)
            val zoom = v[Matrix.MSCALE_X]
            // A zoom at or below 1 resets the matrix completely, which also discards the pan.
            // Above 6 the matrix is scaled back around the view centre; for example, a zoom of 7.2
            // is multiplied by 6/7.2 to reach 6.
            if (zoom <= 1f) {
                cropView.zoomMatrix.reset()
            } else {
                if (zoom > 6f) {
                    val limit = 6f / zoom
                    cropView.zoomMatrix.postScale(limit, limit, cropView.width / 2f, cropView.height / 2f)
                }

                // ── границы коррекция ──
                val bounds = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
                val target = cropView.displayFrame ?: RectF(0f, 0f, cropView.width.toFloat(), cropView.height.toFloat())
                val resultRect = RectF()
                Matrix().apply {
                    setRectToRect(bounds, target, Matrix.ScaleToFit.CENTER)
                    postConcat(cropView.zoomMatrix)
                    mapRect(resultRect, bounds)
                }

                var offsetX = 0f
                var offsetY = 0f
                // On each axis, an image no larger than the frame is centred. A larger image has
                // any gap at an edge closed; for example, a left edge at 15px against a frame left
                // of 0 moves it by -15.
                if (resultRect.width() <= target.width()) {
                    offsetX = target.centerX() - resultRect.centerX()
                } else if (resultRect.left > target.left) offsetX = target.left - resultRect.left
                else if (resultRect.right < target.right) offsetX = target.right - resultRect.right

                if (resultRect.height() <= target.height()) {
                    offsetY = target.centerY() - resultRect.centerY()
                } else if (resultRect.top > target.top) offsetY = target.top - resultRect.top
                else if (resultRect.bottom < target.bottom) offsetY = target.bottom - resultRect.bottom

                cropView.zoomMatrix.postTranslate(offsetX, offsetY)
            }

            cropView.updateLayout()

            // This must follow updateLayout, because the crop is mapped back through the
            // imageMatrix that the new zoom produced.
            if (savedCrop != null) {
                val screen = RectF(savedCrop)
                cropView.imageMatrix.mapRect(screen)
                cropView.selectionRect = screen
            }
            cropView.invalidate()
            cropView.onZoomChanged?.invoke()
        }

        // Сохраняем текущий anchor для следующего события
        cropView.anchorX = detector.focusX
        // The anchor is refreshed even when no bitmap is set, so the next event measures the pan
        // from this focus point.
        cropView.anchorY = detector.focusY

        return true
    }
}
