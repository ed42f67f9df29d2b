/*
 * Draws the QR highlight rectangles over the image and turns a short tap on one of them into a
 * callback. Each rectangle is mapped to view coordinates by the mapper in both onDraw and
 * onTouchEvent. With no mapper, nothing is drawn and touches are not consumed. A gesture is
 * claimed on ACTION_DOWN only when it lands on a highlight, and that rectangle is kept until the
 * finger lifts or the gesture is cancelled.
 */
package app.crop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import eu.belnevik.circletoshare.R
import app.ui.ScrollshotUtils.dpToPx as viewDpToPx
import kotlin.math.abs

/**
 * Слой для отрисовки QR-подсветок и обработки тапов.
 *
 * Управляет отображением подсветок через [mapper]
 * и умеет возвращать нажатую подсветку через [tapListener].
 *
 * Хранит список подсветок для отрисовки и текущую позицию нажатия.
 *
 * @param context Контекст.
 */
class QrHighlightView(context: Context) : View(context) {

    /** Прямоугольники подсветок для отрисовки. */
    var highlights: List<Rect> = emptyList()

    /** Маппер прямоугольников в координаты view. */
    var mapper: MatrixRectMapper? = null

    /** Обработчик тапа по подсветке. */
    var tapListener: ((Rect) -> Any?)? = null

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = viewDpToPx(2f)
        color = Color.WHITE
        pathEffect = DashPathEffect(floatArrayOf(viewDpToPx(8f), viewDpToPx(6f)), 0f)
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(56, 255, 255, 255)
    }

    /**
     * Calling mutate gives this view its own drawable state, so the white tint does not change
     * other uses of the same resource.
     */
    private val iconDrawable: Drawable =
        context.getDrawable(R.drawable.ic_qr_24px)!!.mutate().apply {
            setTint(Color.WHITE)
        }

    private val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 30, 30, 30)  // тёмный полупрозрачный
    }

    private var downX = 0f
    private var downY = 0f
    var pressedRect: Rect? = null

    override fun onDraw(canvas: Canvas) {
        val m = mapper ?: return
        val cornerRadius = viewDpToPx(10f)
        val iconRadius = viewDpToPx(28f)
        for (rect in highlights) {
            // Each highlight is drawn as a translucent fill, then a dashed white outline, then a
            // dark circle at its centre with the icon on top.
            val display = m(rect)
            canvas.drawRoundRect(display, cornerRadius, cornerRadius, fillPaint)
            canvas.drawRoundRect(display, cornerRadius, cornerRadius, strokePaint)
            canvas.drawCircle(display.centerX(), display.centerY(), iconRadius, chipPaint)
            // The icon is a square with side iconRadius centred in the circle, so it spans half of
            // the circle's diameter.
            val iconLeft = (display.centerX() - iconRadius / 2).toInt()
            val iconTop = (display.centerY() - iconRadius / 2).toInt()
            val iconRight = (display.centerX() + iconRadius / 2).toInt()
            val iconBottom = (display.centerY() + iconRadius / 2).toInt()
            iconDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom)
            iconDrawable.draw(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val m = mapper ?: return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // When highlights overlap, the first one in list order whose mapped rectangle
                // contains the point wins. Returning false when nothing is hit passes the gesture
                // on.
                pressedRect = highlights.firstOrNull { m(it).contains(event.x, event.y) }
                pressedRect != null
            }
            MotionEvent.ACTION_UP -> {
                val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
                // It counts as a tap only if the finger moved no more than the system touch slop
                // on each axis since ACTION_DOWN; a larger move drops the press silently.
                val rect = if (pressedRect != null &&
                    abs(event.x - downX) <= touchSlop &&
                    abs(event.y - downY) <= touchSlop) {
                    pressedRect
                } else null
                pressedRect = null
                if (rect != null) tapListener?.invoke(rect)
                // pressedRect has just been cleared, so this always returns true for ACTION_UP.
                return pressedRect != null || event.actionMasked == MotionEvent.ACTION_UP
            }
            // A cancelled gesture fires no callback. Other actions, such as moves, keep being
            // consumed while a press is held.
            MotionEvent.ACTION_CANCEL -> {
                pressedRect = null
                false
            }
            else -> pressedRect != null
        }
    }
}
