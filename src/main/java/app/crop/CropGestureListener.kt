/*
 * Translates double taps and long presses into state on CropView. The touch point is clamped to
 * the image bounds before it is tested against the crop rectangle. A double tap only records a
 * HitArea in tapAction for the view to act on. A long press inside the crop requests a copy
 * through the view's listener and sets suppressed, which blocks a later pinch from starting.
 */
package app.crop

import android.view.GestureDetector
import android.view.MotionEvent
import app.capture.ShareAction

/**
 * Обрабатывает жесты двойного тапа и длинного нажатия в режиме обрезки.
 *
 * По двойному тапу определяет область попадания относительно рамки.
 * По [onLongPress] внутри рамки запускает действие [ShareAction.COPY].
 *
 * @param cropView CropView для проверки режима и вызова listener.
 */
class CropGestureListener(private val cropView: CropView) : GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val x = e.x.coerceIn(cropView.imageBounds.left, cropView.imageBounds.right)
        val y = e.y.coerceIn(cropView.imageBounds.top, cropView.imageBounds.bottom)
        val rect = cropView.selectionRect
        // Dragging always gives NONE. EMPTY needs both no crop and a tap whose down time differs
        // from lastCropDownTime; otherwise the result is NONE.
        cropView.tapAction = when {
            cropView.dragging -> HitArea.NONE
            rect != null && rect.contains(x, y) -> HitArea.INSIDE
            rect == null && e.downTime != cropView.lastCropDownTime -> HitArea.EMPTY
            else -> HitArea.NONE
        }
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        if (cropView.dragging) return
        if (cropView.touchMode == TouchMode.RESIZING) return
        val x = e.x.coerceIn(cropView.imageBounds.left, cropView.imageBounds.right)
        val y = e.y.coerceIn(cropView.imageBounds.top, cropView.imageBounds.bottom)
        val rect = cropView.selectionRect
        if (rect == null || !rect.contains(x, y)) return
        // Setting suppressed makes CropScaleListener.onScaleBegin refuse a pinch after the copy
        // has fired.
        cropView.suppressed = true
        cropView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
        cropView.listener?.onShareTriggered(ShareAction.COPY)
    }
}
