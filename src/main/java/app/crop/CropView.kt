/*
 * Shows a bitmap fitted into the view or into a display frame, dims everything outside a selection
 * rectangle, and turns touches into drawing, moving or resizing that selection, picking a QR code
 * by tapping its highlight, or tap actions passed to the listener's handler. All geometry goes
 * through updateLayout: it builds imageMatrix from the fit plus zoomMatrix, computes the visible
 * imageBounds and the inverse that cropRect uses, then remaps snap lines and QR highlights into
 * view space. onTouchEvent records state on ACTION_DOWN, changes the selection on ACTION_MOVE, and
 * on ACTION_UP snaps, checks and reports it, or puts the saved state back on ACTION_CANCEL. The
 * listener is cast to ActionBinding, and for taps its handler is cast to CropView2, so both casts
 * must succeed.
 */
package app.crop

import app.binding.ActionBinding
import app.capture.ShareAction
import app.qr.QrCode
import app.qr.QrContentParser
import app.ui.ScrollshotUtils.dpToPx as viewDpToPx
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Interactive crop and QR-selection canvas used by [CropView2]. Supports drag-to-select,
 * freehand drawing, corner/edge adjustment, tap-to-highlight for QR codes, pinch-zoom,
 * snapping, and haptic feedback.
 */
class CropView(context: Context) : View(context, null) {

    /**
     * Bitmap filtering smooths the image while imageMatrix scales it up or down.
     */
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /** The user-drawn crop rectangle in view coordinates, or null when nothing is selected. */
    var selectionRect: RectF? = null
    /**
     * Every selection change is reported through this listener after a cast to ActionBinding, so
     * the listener has to be an ActionBinding or null.
     */
    var listener: CropListener? = null
    var bitmap: Bitmap? = null
        private set
    /**
     * When true, a drag over empty space draws a freehand stroke whose padded bounds become the
     * selection on release. When false, the same drag spans a rectangle from the press point to
     * the finger.
     */
    var freeform: Boolean = true
    /** Whether QR highlight rectangles are currently shown above [selectionRect]. */
    var showQrLabels: Boolean = false

    /** Bitmask of the edges being resized; 0 = not resizing. */
    var resizeHandles: Int = 0

    /** When true, waits for all fingers to lift before accepting new gestures. */
    var waitingForRelease: Boolean = false

    var anchorX: Float = 0f
    var anchorY: Float = 0f

    // -- Touch state ------------------------------------------------------------
    /** Finger-down position in view coords. */
    private var downX: Float = 0f
    private var downY: Float = 0f

    /** Distance from grab point to rect top-left, so corner stays under finger. */
    private var grabOffsetX: Float = 0f
    private var grabOffsetY: Float = 0f
    /** True once the pointer moved at least [touchSlop] since the press started. */
    var dragging: Boolean = false
    /** True while the rest of the current gesture is ignored. */
    var suppressed: Boolean = false

    /**
     * Optional frame, in view coordinates, into which the bitmap is fitted; null uses the whole view.
     */
    var displayFrame: RectF? = null
        set(value) {
            // Setting an equal frame returns here, so the current crop and zoom survive.
            if (value == field) return
            // A copy is stored, so later changes to the caller's RectF do not move the frame.
            field = value?.let { RectF(it) }
            // Any new frame resets zoom, drops the selection and re-runs updateLayout, because the
            // old view-space selection no longer matches the image.
            clearCrop()
            invalidate()
        }

    var onZoomChanged: (() -> Unit)? = null

    /** Pinch-zoom transform applied after fitting the bitmap to [displayFrame]. */
    val zoomMatrix = Matrix()

    /** Pointer that owns the current gesture. Additional pointers are intentionally ignored. */
    private var activePointerId: Int = MotionEvent.INVALID_POINTER_ID
    /** Selection saved at ACTION_DOWN, restored on cancel. */
    var savedCropRect: RectF? = null
    /** Whether a tap may select a QR code; set on ACTION_DOWN. */
    private var canSelectQr: Boolean = false
    /** Down time of the last gesture that replaced the selection by a tap. */
    var lastCropDownTime: Long = -1L
    /**
     * Used together with lastUpTime and lastDownTime to spot a second tap on empty space.
     */
    private val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout().toLong()
    private val doubleTapSlop = ViewConfiguration.get(context).scaledDoubleTapSlop.toFloat()

    // -- Drawing state ----------------------------------------------------------
    /** Gesture interpretation started from the most recent ACTION_DOWN. */
    var touchMode: TouchMode = TouchMode.NONE

    /** Combined scale and fitted translation for the current bitmap. View <-> bitmap mapping. */
    val imageMatrix = Matrix()
    /**
     * The inverse of imageMatrix, used by cropRect to map the view-space selection back to bitmap
     * pixels.
     */
    // Named apart on the JVM from View's own hidden getInverseMatrix().
    @get:JvmName("cropInverseMatrix")
    val inverseMatrix = Matrix()
    /**
     * The part of the transformed bitmap that lies inside the view. It is empty when the image is
     * fully off screen, and touch coordinates are clamped to it.
     */
    val imageBounds = RectF()
    private val freeformPath = Path()
    /** Whether [freeformPath] holds a stroke to draw. */
    private var hasFreehandPath: Boolean = false

    /**
     * Running bounding box of the freehand stroke in view coordinates. It starts at the press
     * point and grows on every move.
     */
    private var freeMinX = 0f
    private var freeMinY = 0f
    private var freeMaxX = 0f
    private var freeMaxY = 0f

    /** Area hit by a tap gesture; decides the action on release. */
    var tapAction: HitArea = HitArea.NONE

    /** [showQrLabels] saved at ACTION_DOWN, restored on cancel. */
    var savedShowQrLabels: Boolean = false
    // -- Internal listeners -----------------------------------------------------
    private val gestureDetector = GestureDetector(context, CropGestureListener(this))
    /** Maximum distance from a handle that still counts as a hit. */
    private val handleHitSize = viewDpToPx(28f)

    /** Touch slop from platform (converted to pixels). */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /** Minimum crop selection dimension in view pixels. */
    private val minCropSize = viewDpToPx(24f)

    /** Visual length of a corner's "L" shape and of the edge-midpoint handles. */
    private val handleLength = viewDpToPx(20f)

    /** Padding added around a freehand stroke's bounds. */
    private val freehandPadding = viewDpToPx(10f)
    /**
     * Snap rectangles in bitmap coordinates. The two arrays below hold their edges mapped into
     * view space, sorted and with near-duplicates removed.
     */
    private var snapRects: List<RectF> = emptyList()
    private var snapXs = FloatArray(0)
    private var snapYs = FloatArray(0)
    /** Pixel distance within which a drawn edge snaps to a corresponding edge. */
    private val snapThreshold = viewDpToPx(10f)

    /** Pixel distance within which crop edges snap to the crop-area boundaries. */
    private val edgeSnapDistance = viewDpToPx(12f)

    /** Snap line currently locked per axis: X lines occupy [0], Y lines occupy [1]. */
    private val lockedSnaps = floatArrayOf(Float.NaN, Float.NaN)
    /**
     * Detected codes with bounds in bitmap coordinates, mapped to view space in updateQrLabels.
     */
    private var qrCodes: List<QrCode> = emptyList()

    /** Highlights of [qrCodes] in view coordinates. */
    private var qrLabels: List<QrHighlight> = emptyList()

    /** Horizontal padding inside a QR label chip. */
    private val labelPadding = viewDpToPx(6f)
    // -- Paints -----------------------------------------------------------------
    /** Vertical padding inside a QR label chip. */
    private val labelGap = viewDpToPx(3f)
    /**
     * Alpha 140 of 255, so roughly 55 percent black over the image.
     */
    private val dimPaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = viewDpToPx(1.5f)
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = viewDpToPx(4f)
        strokeCap = Paint.Cap.ROUND
    }
    private val freehandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(235, 255, 255, 255)
        strokeWidth = viewDpToPx(4f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val highlightBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(235, 255, 202, 40)
        strokeWidth = viewDpToPx(2.5f)
    }
    private val highlightFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(36, 255, 202, 40)
    }
    private val highlightLabelBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(235, 255, 202, 40)
    }
    private val labelTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = viewDpToPx(11f)
        isFakeBoldText = true
    }
    /** Reused bounds of a QR label chip while drawing. */
    private val labelRect = RectF()
    /**
     * When false, clampWithEdgeSnap only clamps, and edges no longer jump to the image border.
     */
    var snapToEdges: Boolean = true
    /**
     * Gets every touch event before any other handling. Quick scale (double-tap and drag) is
     * turned off, so a second tap stays free for the double-tap check in onTouchEvent.
     */
    private val scaleDetector = ScaleGestureDetector(context, CropScaleListener(this)).apply {
        isQuickScaleEnabled = false
        isStylusScaleEnabled = false
    }

    /** Dimensions of the current bitmap, or null. */
    val bitmapSize: Pair<Int, Int>?
        get() {
            // Null until setBitmap has been called.
            val bmp = bitmap ?: return null
            return Pair(bmp.width, bmp.height)
        }

    /** The current pinch-zoom scale (1× = fit-to-view, >1× = zoomed in). */
    val zoom: Float
        get() {
            // Reads only the X scale, because zoomMatrix is expected to scale both axes equally.
            val values = FloatArray(9)
            zoomMatrix.getValues(values)
            return values[Matrix.MSCALE_X]
        }

    /** The crop region in bitmap pixel coordinates. */
    val cropRect: Rect?
        get() {
            // The selection is mapped to bitmap space with inverseMatrix, truncated to ints, and
            // clamped to the bitmap.
            val cr = selectionRect ?: return null
            val bmp = bitmap ?: return null
            val r = RectF(cr)
            inverseMatrix.mapRect(r)
            val rect = Rect(
                maxOf(0, r.left.toInt()),
                maxOf(0, r.top.toInt()),
                minOf(bmp.width, r.right.toInt()),
                minOf(bmp.height, r.bottom.toInt()),
            )
            // Requires more than 4 px on both sides. For example, a mapped box of (10.7, 20.2,
            // 100.9, 24.5) truncates to Rect(10, 20, 100, 24), whose height of 4 gives null.
            return if (rect.width() > 4 && rect.height() > 4) rect else null
        }

    /**
     * Sets the selection from a rectangle in bitmap pixel coordinates.
     */
    fun setCropRect(rect: Rect) {
        // Returns quietly when there is no bitmap, no visible image, or the clamped view rect is
        // smaller than minCropSize.
        val bitmapSelection = constrainRect(rect) ?: return
        // Programmatic selections drop QR labels and any stroke in progress, so the view shows a
        // plain crop frame.
        selectionRect = bitmapSelection
        showQrLabels = false
        touchMode = TouchMode.NONE
        resizeHandles = 0
        clearFreehand()
        (listener as ActionBinding?)?.notifySelectionChanged(true)
        invalidate()
    }

    /** Loads a selectable image and clears all gesture and selection state. */
    fun setBitmap(newBitmap: Bitmap) {
        // Zoom is reset before updateLayout so the new image starts fitted. Snap bounds and QR
        // codes are cleared because they belonged to the previous bitmap.
        bitmap = newBitmap
        zoomMatrix.reset()
        selectionRect = null
        savedCropRect = null
        showQrLabels = false
        touchMode = TouchMode.NONE
        clearFreehand()
        setSnapBounds(null)
        setQrCodes(emptyList())
        updateLayout()
        (listener as ActionBinding?)?.notifySelectionChanged(false)
        invalidate()
    }
    /** Supplies QR codes to highlight. */
    fun setQrCodes(codes: List<QrCode>) {
        // The rebuilt highlights use the current imageMatrix, so codes set before the first layout
        // stay empty until updateLayout runs.
        qrCodes = codes
        updateQrLabels()
        invalidate()
    }

    /** Sets the highlight color; label text turns black or white depending on its brightness. */
    fun setQrHighlightColor(color: Int) {
        // Only the RGB of the given color is used. Each paint applies its own alpha: 235 for the
        // border and chip, 36 for the fill.
        highlightBorderPaint.color = Color.argb(235, Color.red(color), Color.green(color), Color.blue(color))
        highlightFillPaint.color = Color.argb(36, Color.red(color), Color.green(color), Color.blue(color))
        highlightLabelBgPaint.color = Color.argb(235, Color.red(color), Color.green(color), Color.blue(color))
        // Luma weighting picks readable text. For the default (255, 202, 40): 76.2 + 118.6 + 4.6 =
        // 199.4, which is at least 140, so the text is black.
        labelTextPaint.color = if (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color) >= 140f) Color.BLACK else Color.WHITE
        invalidate()
    }

    /**
     * Sets the rectangles whose edges selections snap to, scaled from the given screen size to the bitmap.
     */
    fun setSnapBounds(bounds: SnapBounds?) {
        val bmp = bitmap
        // A missing bitmap or a non-positive screen size clears all snap data, which also avoids
        // dividing by zero below.
        if (bounds == null || bmp == null || bounds.screenWidth <= 0 || bounds.screenHeight <= 0) {
            snapRects = emptyList(); snapXs = FloatArray(0); snapYs = FloatArray(0); return
        }
        // Scales screen-sized rects to bitmap pixels. A 1080 px wide bitmap with screenWidth 540
        // gives scaleX 2, so a rect left of 100 becomes 200.
        val scaleX = bmp.width.toFloat() / bounds.screenWidth
        val scaleY = bmp.height.toFloat() / bounds.screenHeight
        val rects = ArrayList<RectF>(bounds.rects.size)
        bounds.rects.forEach { rect -> rects += RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY) }
        snapRects = rects
        // The rects are stored in bitmap space and turned into view-space lines here, and again on
        // each updateLayout.
        updateSnapPoints()
    }

    private fun distanceBetween(dx: Float, dy: Float): Float {
        return Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }

    /** Resets the zoom, clears the crop selection and notifies the listener. */
    fun clearCrop() {
        // Also called from the displayFrame setter and from onSizeChanged, so any frame or size
        // change drops the zoom and the selection.
        zoomMatrix.reset()
        updateLayout()
        savedCropRect = null
        savedShowQrLabels = false
        // The listener is notified only when a selection actually existed, so repeated calls
        // report nothing.
        if (selectionRect != null) {
            selectionRect = null
            showQrLabels = false
            touchMode = TouchMode.NONE
            resizeHandles = 0
            clearFreehand()
            (listener as ActionBinding?)?.notifySelectionChanged(false)
        }
    }

    /** Hit-tests a view coordinate against the current QR highlights. */
    private fun findQrAt(x: Float, y: Float): QrCode? {
        // Highlights get an extra 8 dp around them, and the first highlight in list order wins
        // when they overlap.
        val slop = viewDpToPx(8f)
        return qrLabels.firstOrNull { h ->
            x >= h.rect.left - slop && x <= h.rect.right + slop &&
                y >= h.rect.top - slop && y <= h.rect.bottom + slop
        }?.code
    }

    /** Maps [qrCodes] to view coordinates and picks a label that fits each highlight. */
    private fun updateQrLabels() {
        // Produces nothing before the first layout, or while the image is off screen, because
        // imageBounds is then empty.
        qrLabels = if (qrCodes.isEmpty() || imageBounds.isEmpty) emptyList() else
            qrCodes.map { c ->
                val rect = RectF(c.bounds)
                imageMatrix.mapRect(rect)
                // Runs of whitespace, including newlines, become single spaces so the chip stays
                // on one line.
                val chipText = c.text.trim().replace(whitespacePattern, " ")
                val chipTextWidth = labelTextPaint.measureText(chipText)
                // Falls back to "QR" when the text is blank or the chip would be wider than its
                // highlight. For example, text 120 px wide with labelPadding 18 px needs 156 px,
                // so a 150 px wide highlight shows "QR".
                if (chipText.isEmpty() || chipTextWidth + labelPadding * 2 > rect.width()) {
                    QrHighlight(rect, c, "QR", labelTextPaint.measureText("QR"))
                } else {
                    QrHighlight(rect, c, chipText, chipTextWidth)
                }
            }
    }

    /** Builds the sorted snap lines near the image bounds, used to find the nearest line per axis. */
    private fun updateSnapPoints() {
        // Snap lines are view-space positions, so they are rebuilt whenever imageMatrix changes.
        if (snapRects.isEmpty() || imageBounds.isEmpty) { snapXs = FloatArray(0); snapYs = FloatArray(0); return }
        val xs = ArrayList<Float>(snapRects.size * 2)
        val ys = ArrayList<Float>(snapRects.size * 2)
        val mapped = RectF()
        // Edges more than snapThreshold outside the visible image are dropped, since a selection
        // clamped to imageBounds could never reach them.
        val minX = imageBounds.left - snapThreshold
        val maxX = imageBounds.right + snapThreshold
        val minY = imageBounds.top - snapThreshold
        val maxY = imageBounds.bottom + snapThreshold
        snapRects.forEach { r ->
            mapped.set(r); imageMatrix.mapRect(mapped)
            if (mapped.left in minX..maxX) xs += mapped.left
            if (mapped.right in minX..maxX) xs += mapped.right
            if (mapped.top in minY..maxY) ys += mapped.top
            if (mapped.bottom in minY..maxY) ys += mapped.bottom
        }
        // Sorting here is required, because nearestSnap uses a binary search.
        snapXs = toSnapLines(xs); snapYs = toSnapLines(ys)
    }

    /** Releases both snap locks. */
    fun clearSnapLocks() {
        lockedSnaps.fill(Float.NaN)
    }

    /** Discards the finger-drawn path. */
    fun clearFreehand() {
        freeformPath.reset()
        hasFreehandPath = false
    }

    /**
     * Converts bitmap coordinates to a view-space rect clamped to the image, or null when the result
     * would be too small to crop.
     */
    private fun constrainRect(rect: Rect): RectF? {
        // Maps a bitmap-space rect into view space and clamps each edge to the visible image, so a
        // code that is partly off screen gives a shorter rect.
        if (bitmap == null || imageBounds.isEmpty) return null
        val bounds = RectF(rect)
        imageMatrix.mapRect(bounds)
        bounds.set(
            bounds.left.coerceIn(imageBounds.left, imageBounds.right),
            bounds.top.coerceIn(imageBounds.top, imageBounds.bottom),
            bounds.right.coerceIn(imageBounds.left, imageBounds.right),
            bounds.bottom.coerceIn(imageBounds.top, imageBounds.bottom),
        )
        return bounds.takeUnless { it.width() < minCropSize || it.height() < minCropSize }
    }

    /**
     * Returns the snap line closest to value within snapThreshold, or NaN if there is none. The
     * binary search gives the insertion point, so only the neighbours on either side need
     * checking.
     */
    private fun nearestSnap(value: Float, snaps: FloatArray): Float {
        if (snaps.isEmpty()) return Float.NaN
        val insert = snaps.binarySearch(value).let { if (it >= 0) it else -it - 1 }
        var bestValue = Float.NaN
        var bestDistance = snapThreshold
        // The line at or above value is checked first, and it may sit exactly snapThreshold away.
        snaps.getOrNull(insert)?.let { right ->
            val distance = abs(right - value)
            if (distance <= bestDistance) {
                bestValue = right
                bestDistance = distance
            }
        }
        snaps.getOrNull(insert - 1)?.let { left ->
            val distance = abs(left - value)
            // The line below wins only if it is strictly closer, so an exact tie goes to the
            // larger line. For example, with lines [100, 130], value 112 and a 30 px threshold:
            // 130 is 18 px away, 100 is 12 px away, so 100 is returned.
            if (distance < bestDistance) return left
        }
        return bestValue
    }

    /**
     * index picks the axis slot in lockedSnaps: 0 for X, 1 for Y.
     */
    private fun snapValue(value: Float, snaps: FloatArray, index: Int): Float {
        val snap = nearestSnap(value, snaps)
        // Outside every snap range the lock is released, so coming back to the same line ticks
        // again.
        if (snap.isNaN()) {
            lockedSnaps[index] = Float.NaN
            return value
        }
        // Haptic feedback fires only when the snapped line changes, not on every move that stays
        // on it.
        if (snap != lockedSnaps[index]) {
            lockedSnaps[index] = snap
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        return snap
    }

    /**
     * With snapping on, values within edgeSnapDistance of a bound, or beyond it, jump onto it.
     * With min 0, max 1000 and a 36 px distance: 30 gives 0, 980 gives 1000 and 500 stays 500.
     */
    private fun clampWithEdgeSnap(value: Float, min: Float, max: Float): Float {
        if (!snapToEdges) return value.coerceIn(min, max)
        return if (value <= min + edgeSnapDistance) min else if (value >= max - edgeSnapDistance) max else value
    }

    fun updateLayout() {
        // Does nothing until there is a bitmap and the view has a size; onSizeChanged triggers the
        // layout later.
        val bmp = bitmap ?: return
        if (width == 0 || height == 0) return
        val source = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        val displayed = displayFrame ?: RectF(0f, 0f, width.toFloat(), height.toFloat())
        // CENTER keeps the aspect ratio and centres the image in the frame. The pinch zoom is
        // applied after that, in view space.
        imageMatrix.setRectToRect(source, displayed, Matrix.ScaleToFit.CENTER)
        imageMatrix.postConcat(zoomMatrix)
        imageMatrix.mapRect(imageBounds, source)
        // imageBounds becomes only the on-screen part of the image, so touches and selections
        // never go past the view edge.
        if (!imageBounds.intersect(0f, 0f, width.toFloat(), height.toFloat())) imageBounds.setEmpty()
        imageMatrix.invert(inverseMatrix)
        // Snap lines and QR highlights are kept in view space, so both are recomputed after the
        // matrix changes.
        updateSnapPoints()
        updateQrLabels()
    }

    // -- Drawing ----------------------------------------------------------------
    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn without a bitmap, not even the dim layer.
        val bmp = bitmap ?: return
        canvas.drawBitmap(bmp, imageMatrix, bitmapPaint)
        val rect = selectionRect
        // With no selection the whole image is dimmed. QR highlights and the freehand stroke are
        // drawn on top of it.
        if (rect == null) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
            drawQrLabels(canvas)
            if (hasFreehandPath) canvas.drawPath(freeformPath, freehandPaint)
            return
        }
        val save = canvas.save()
        try {
            // Clipping out the selection leaves it undimmed. The save and restore keep the clip
            // from affecting the border and handles drawn next.
            canvas.clipOutRect(rect)
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), dimPaint)
        } finally {
            canvas.restoreToCount(save)
        }
        // QR highlights over a selection appear only after a QR tap, which sets showQrLabels.
        if (showQrLabels) drawQrLabels(canvas)
        canvas.drawRect(rect, borderPaint)
        // Corner arms are at most a third of the shorter side, so small rects keep their corners
        // apart. With handleLength 60 px and a 120x90 rect, the arm length is min(60, 30) = 30.
        val arm = minOf(handleLength, minOf(rect.width(), rect.height()) / 3f)
        canvas.drawLine(rect.left, rect.top, rect.left + arm, rect.top, handlePaint)
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + arm, handlePaint)
        canvas.drawLine(rect.right, rect.top, rect.right - arm, rect.top, handlePaint)
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + arm, handlePaint)
        canvas.drawLine(rect.left, rect.bottom, rect.left + arm, rect.bottom, handlePaint)
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - arm, handlePaint)
        canvas.drawLine(rect.right, rect.bottom, rect.right - arm, rect.bottom, handlePaint)
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - arm, handlePaint)
        // Edge-midpoint handles appear only when the side is at least four handle lengths, so they
        // stay clear of the corner arms.
        if (rect.width() >= handleLength * 4) {
            val center = rect.centerX()
            val span = handleLength / 2f
            canvas.drawLine(center - span, rect.top, center + span, rect.top, handlePaint)
            canvas.drawLine(center - span, rect.bottom, center + span, rect.bottom, handlePaint)
        }
        if (rect.height() >= handleLength * 4) {
            val center = rect.centerY()
            val span = handleLength / 2f
            canvas.drawLine(rect.left, center - span, rect.left, center + span, handlePaint)
            canvas.drawLine(rect.right, center - span, rect.right, center + span, handlePaint)
        }
    }

    private fun drawQrLabels(canvas: Canvas) {
        if (qrLabels.isEmpty()) return
        // Each label has a fixed height: the text height plus labelGap above and below.
        val radius = viewDpToPx(10f)
        val metrics = labelTextPaint.fontMetrics
        val height = metrics.descent - metrics.ascent + 2f * labelGap
        qrLabels.forEach { label ->
            val rect = label.rect
            canvas.drawRoundRect(rect, radius, radius, highlightFillPaint)
            canvas.drawRoundRect(rect, radius, radius, highlightBorderPaint)
            val left = rect.left
            val desiredTop = rect.top - height - viewDpToPx(4f)
            // A chip that would start above the view is moved inside the highlight, 4 dp below its
            // top edge.
            val top = if (desiredTop < 0f) rect.top + viewDpToPx(4f) else desiredTop
            labelRect.set(left, top, left + label.chipTextWidth + labelPadding * 2f, top + height)
            canvas.drawRoundRect(labelRect, height / 2f, height / 2f, highlightLabelBgPaint)
            // The ascent is negative, so subtracting it puts the baseline one text ascent below
            // the chip's top padding.
            canvas.drawText(label.chipText, labelRect.left + labelPadding, labelRect.top + labelGap - metrics.ascent, labelTextPaint)
        }
    }

    /**
     * Any size change drops the selection and zoom, and updateLayout (through clearCrop) refits
     * the image to the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        clearCrop()
    }

    // -- Touch handling ---------------------------------------------------------
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false without a bitmap lets the touch pass to views behind this one.
        if (bitmap == null) {
            return false
        }
        // The scale detector sees every event, including those swallowed below, so a pinch keeps
        // tracking.
        scaleDetector.onTouchEvent(event)
        // While waiting for release, every event is consumed until the last finger lifts or the
        // gesture is cancelled.
        if (waitingForRelease) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                waitingForRelease = false
                activePointerId = MotionEvent.INVALID_POINTER_ID
            }
            return true
        }
        // action is a local copy, so a lifted owning pointer can be treated as ACTION_UP without
        // changing the event.
        var action = event.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                suppressed = false
                tapAction = HitArea.NONE
                // tapAction and multiTouch are reset before gestureDetector sees this event, so
                // anything set for the new gesture survives to the checks below.
                multiTouch = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                tapAction = HitArea.NONE
                // A second finger rules out tap actions and the later double-tap record.
                multiTouch = true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Only the owning pointer ends the gesture. Lifting any other finger is ignored.
                if (event.getPointerId(event.actionIndex) == activePointerId) action = MotionEvent.ACTION_UP
            }
        }
        gestureDetector.onTouchEvent(event)
        // Other pointers are never tracked, so an unknown owner (for example after a release) just
        // consumes the event.
        val pointerIndex = event.findPointerIndex(activePointerId)
        if (pointerIndex < 0) {
            return true
        }
        // Coordinates are clamped to the visible image, so strokes and rects cannot go past it.
        val x = event.getX(pointerIndex).coerceIn(imageBounds.left, imageBounds.right)
        val y = event.getY(pointerIndex).coerceIn(imageBounds.top, imageBounds.bottom)
        // The owner is released before the suppressed check, so a suppressed gesture still ends
        // cleanly.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) activePointerId = MotionEvent.INVALID_POINTER_ID
        if (suppressed) {
            // A suppressed gesture discards any stroke it started, without turning it into a
            // selection.
            return if (hasFreehandPath) {
                clearFreehand()
                true
            } else true
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                dragging = false
                // The selection and label state are copied here so ACTION_CANCEL can put them back
                // exactly.
                savedCropRect = selectionRect?.let { RectF(it) }
                savedShowQrLabels = showQrLabels
                // QR taps are allowed only with no selection, or while QR labels are already
                // shown.
                canSelectQr = selectionRect == null || showQrLabels
                clearSnapLocks()
                val existing = selectionRect
                // An INSIDE tap counts only if the press lands inside the current selection.
                if (tapAction == HitArea.INSIDE && (existing == null || !existing.contains(x, y))) tapAction = HitArea.NONE
                // Empty-space taps over a QR highlight are left to the QR selection on release.
                if (tapAction == HitArea.EMPTY && canSelectQr && findQrAt(x, y) != null) tapAction = HitArea.NONE
                // Marks a double tap on empty space: the press must fall 40 ms to the double-tap
                // timeout after the last recorded up, within the timeout of its down, within
                // doubleTapSlop of it, and away from QR codes. For example, an up at 1000 and a
                // down at 1150 with a 300 ms timeout gives 150, which is in range.
                if (tapAction == HitArea.NONE && existing == null && lastUpTime != -1L &&
                    event.eventTime - lastUpTime in 40..doubleTapTimeout &&
                    event.eventTime - lastDownTime <= doubleTapTimeout &&
                    distanceBetween(x - lastTapX, y - lastTapY) <= doubleTapSlop && findQrAt(x, y) == null
                ) tapAction = HitArea.EMPTY
                // The recorded tap is used once, so a third tap needs a fresh first tap.
                lastUpTime = -1L
                // Resize bits: 0x1 left, 0x2 top, 0x4 right, 0x8 bottom. A hit zone reaches
                // handleHitSize outside an edge and at most a quarter of the side inside it. For
                // example, an 80 px wide rect with handleHitSize 84 reaches 20 px inward.
                val handles = if (existing == null) 0 else {
                    val hitWidth = minOf(handleHitSize, existing.width() / 4f)
                    val hitHeight = minOf(handleHitSize, existing.height() / 4f)
                    val inLeft = x > existing.left - handleHitSize && x < existing.left + hitWidth
                    val inRight = x < existing.right + handleHitSize && x > existing.right - hitWidth
                    val inTop = y > existing.top - handleHitSize && y < existing.top + hitHeight
                    val inBottom = y < existing.bottom + handleHitSize && y > existing.bottom - hitHeight
                    val inInnerX = x > existing.left && x < existing.right
                    val inInnerY = y > existing.top && y < existing.bottom
                    // Corners are checked before edges, so a press near a corner resizes both
                    // edges.
                    when {
                        inLeft && inTop -> 0x3
                        inRight && inTop -> 0x6
                        inLeft && inBottom -> 0x9
                        inRight && inBottom -> 0xC
                        inTop && inInnerX -> 0x2
                        inBottom && inInnerX -> 0x8
                        inLeft && inInnerY -> 0x1
                        inRight && inInnerY -> 0x4
                        else -> 0
                    }
                }
                // Resizing comes before moving, and moving before drawing, so a press near an edge
                // inside the rect resizes.
                touchMode = when {
                    handles != 0 -> {
                        resizeHandles = handles
                        TouchMode.RESIZING
                    }
                    existing != null && existing.contains(x, y) -> TouchMode.MOVING
                    else -> TouchMode.DRAWING
                }
                if (touchMode == TouchMode.DRAWING && freeform) {
                    // lastCropDownTime marks a gesture that dropped a selection, so its release is
                    // not recorded as a first tap.
                    if (selectionRect != null) lastCropDownTime = event.downTime
                    selectionRect = null
                    freeformPath.reset()
                    freeformPath.moveTo(x, y)
                    freeMinX = x
                    freeMaxX = x
                    freeMinY = y
                    freeMaxY = y
                    hasFreehandPath = true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Drag starts only past touchSlop. Until then small jitters still count as a tap.
                if (!dragging && distanceBetween(x - downX, y - downY) >= touchSlop) {
                    dragging = true
                    if (touchMode == TouchMode.MOVING) {
                        val selected = selectionRect
                        if (selected != null) {
                            // The grab offset is taken when the drag starts, so the rect keeps its
                            // position relative to the finger from that point.
                            grabOffsetX = x - selected.left
                            grabOffsetY = y - selected.top
                        }
                    }
                }
                // QR highlights are hidden as soon as a real drag starts.
                if (touchMode != TouchMode.NONE && showQrLabels && dragging) showQrLabels = false
                when (touchMode) {
                    TouchMode.NONE -> {}
                    TouchMode.DRAWING -> {
                        if (freeform) {
                            freeformPath.lineTo(x, y)
                            freeMinX = minOf(freeMinX, x)
                            freeMaxX = maxOf(freeMaxX, x)
                            freeMinY = minOf(freeMinY, y)
                            freeMaxY = maxOf(freeMaxY, y)
                        } else if (dragging) selectionRect = RectF(minOf(downX, x), minOf(downY, y), maxOf(downX, x), maxOf(downY, y))
                    }
                    TouchMode.MOVING -> if (dragging) selectionRect?.let { rect ->
                        val width = rect.width()
                        val height = rect.height()
                        // Keeps the rect inside the image. The maxOf guard keeps the range valid
                        // when the rect is wider or taller than the image.
                        val left = (x - grabOffsetX).coerceIn(imageBounds.left, maxOf(imageBounds.left, imageBounds.right - width))
                        val top = (y - grabOffsetY).coerceIn(imageBounds.top, maxOf(imageBounds.top, imageBounds.bottom - height))
                        rect.set(left, top, left + width, top + height)
                    }
                    TouchMode.RESIZING -> if (dragging) selectionRect?.let { rect ->
                        if (resizeHandles and 0x5 != 0) {
                            val snappedX = clampWithEdgeSnap(snapValue(x, snapXs, 0), imageBounds.left, imageBounds.right)
                            if (resizeHandles and 0x1 != 0) rect.left = snappedX else rect.right = snappedX
                        }
                        // 0xA covers the top and bottom bits.
                        if (resizeHandles and 0xA != 0) {
                            val snappedY = clampWithEdgeSnap(snapValue(y, snapYs, 1), imageBounds.top, imageBounds.bottom)
                            if (resizeHandles and 0x2 != 0) rect.top = snappedY else rect.bottom = snappedY
                        }
                        // When an edge is dragged past the opposite one, the edges swap and the X
                        // bits flip. For example, left (0x1) xor 0x5 gives right (0x4), so the
                        // same finger keeps dragging the now-right edge.
                        if (rect.left > rect.right) {
                            val previous = rect.left
                            rect.left = rect.right
                            rect.right = previous
                            resizeHandles = resizeHandles xor 0x5
                        }
                        if (rect.top > rect.bottom) {
                            val previous = rect.top
                            rect.top = rect.bottom
                            rect.bottom = previous
                            resizeHandles = resizeHandles xor 0xA
                        }
                    }
                }
                // Redraws after every move, even in NONE mode.
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Cancel restores the selection and label state saved at ACTION_DOWN, then reports
                // the restored state.
                if (action == MotionEvent.ACTION_CANCEL) {
                    selectionRect = savedCropRect
                    showQrLabels = savedShowQrLabels
                    savedCropRect = null
                    tapAction = HitArea.NONE
                    clearFreehand()
                    clearSnapLocks()
                    touchMode = TouchMode.NONE
                    resizeHandles = 0
                    (listener as ActionBinding?)?.notifySelectionChanged(selectionRect != null)
                    invalidate()
                    return true
                }
                val handledAction = tapAction
                tapAction = HitArea.NONE
                // A tap action is handled only on a real up with no drag. INSIDE delivers a share
                // result to the CropView2 handler; any other area calls its onCancel callback.
                if (action == MotionEvent.ACTION_UP && handledAction != HitArea.NONE && !dragging) {
                    clearFreehand()
                    clearSnapLocks()
                    touchMode = TouchMode.NONE
                    resizeHandles = 0
                    invalidate()
                    when (handledAction) {
                        HitArea.INSIDE -> listener?.let {
                            val handler = (it as ActionBinding).handler as CropView2
                            handler.deliver(ShareAction.SHARE)
                            return true
                        }
                        else -> listener?.let {
                            val handler = (it as ActionBinding).handler as CropView2
                            handler.callbacks?.onCancel()
                            return true
                        }
                    }
                    return true
                }
                // A tap on a QR highlight selects its bounds and fills the handler's message panel
                // with the code text.
                if (action == MotionEvent.ACTION_UP && canSelectQr && !dragging) {
                    val highlightedQr = findQrAt(downX, downY)
                    if (highlightedQr != null) {
                        // The tap that picked a QR is kept out of the double-tap record.
                        lastCropDownTime = event.downTime
                        clearFreehand()
                        clearSnapLocks()
                        touchMode = TouchMode.NONE
                        resizeHandles = 0
                        // constrainRect returns null for codes that are too small or off screen,
                        // and the labels follow that result.
                        selectionRect = constrainRect(highlightedQr.bounds)
                        showQrLabels = selectionRect != null
                        (listener as ActionBinding?)?.notifySelectionChanged(selectionRect != null)
                        invalidate()
                        listener?.let {
                            val handler = (it as ActionBinding).handler as CropView2
                            handler.pendingResult = highlightedQr
                            handler.messageText.text = highlightedQr.text
                            handler.messageErrorLabel.visibility = View.GONE
                            // The link button shows only when QrContentParser recognises the
                            // code's content.
                            handler.openLinkButton.visibility = if (QrContentParser.parseContent(highlightedQr.text) != null) View.VISIBLE else View.GONE
                            handler.messagePanel.visibility = View.VISIBLE
                            handler.updateSideButtons()
                        }
                        return true
                    }
                }
                val minimumCrop = minCropSize
                if (touchMode == TouchMode.DRAWING) {
                    showQrLabels = false
                    if (freeform) {
                        // A freehand stroke becomes its bounding box padded by freehandPadding and
                        // clamped to the image. For example, a stroke from (200, 300) to (400,
                        // 500) with a 30 px margin gives (170, 270, 430, 530). A stroke with no
                        // drag is dropped.
                        if (hasFreehandPath && dragging) {
                            selectionRect = RectF(
                                maxOf(freeMinX - freehandPadding, imageBounds.left),
                                maxOf(freeMinY - freehandPadding, imageBounds.top),
                                minOf(freeMaxX + freehandPadding, imageBounds.right),
                                minOf(freeMaxY + freehandPadding, imageBounds.bottom),
                            )
                        }
                        clearFreehand()
                    } else if (!dragging) {
                        if (selectionRect != null) lastCropDownTime = event.downTime
                        selectionRect = null
                    }
                }
                // A newly drawn selection snaps each edge to the nearest snap line, then to the
                // image edges, then is clamped to the image.
                if (touchMode == TouchMode.DRAWING) selectionRect?.let { initial ->
                    val previous = RectF(initial)
                    val left = nearestSnap(initial.left, snapXs)
                    val right = nearestSnap(initial.right, snapXs)
                    val top = nearestSnap(initial.top, snapYs)
                    val bottom = nearestSnap(initial.bottom, snapYs)
                    if (!left.isNaN()) initial.left = left
                    if (!right.isNaN()) initial.right = right
                    if (!top.isNaN()) initial.top = top
                    if (!bottom.isNaN()) initial.bottom = bottom
                    initial.left = clampWithEdgeSnap(initial.left, imageBounds.left, imageBounds.right)
                    initial.right = clampWithEdgeSnap(initial.right, imageBounds.left, imageBounds.right)
                    initial.top = clampWithEdgeSnap(initial.top, imageBounds.top, imageBounds.bottom)
                    initial.bottom = clampWithEdgeSnap(initial.bottom, imageBounds.top, imageBounds.bottom)
                    initial.set(
                        initial.left.coerceIn(imageBounds.left, imageBounds.right),
                        initial.top.coerceIn(imageBounds.top, imageBounds.bottom),
                        initial.right.coerceIn(imageBounds.left, imageBounds.right),
                        initial.bottom.coerceIn(imageBounds.top, imageBounds.bottom),
                    )
                    // If snapping shrinks a side below minCropSize when the unsnapped side was
                    // large enough, that axis goes back to its unsnapped edges.
                    if (initial.width() < minimumCrop && previous.width() >= minimumCrop) {
                        initial.left = previous.left
                        initial.right = previous.right
                    }
                    if (initial.height() < minimumCrop && previous.height() >= minimumCrop) {
                        initial.top = previous.top
                        initial.bottom = previous.bottom
                    }
                    // A haptic tick confirms that the drawn selection was adjusted.
                    if (initial != previous) {
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                }
                clearSnapLocks()
                // Selections smaller than minCropSize on either side are discarded, for every
                // mode.
                selectionRect?.let { rect ->
                    if (rect.width() < minimumCrop || rect.height() < minimumCrop) selectionRect = null
                }
                touchMode = TouchMode.NONE
                resizeHandles = 0
                (listener as ActionBinding?)?.notifySelectionChanged(selectionRect != null)
                invalidate()
                // Records a short single-finger tap as the first half of a double tap, but only if
                // no selection existed before or after and this gesture did not replace one.
                if (action == MotionEvent.ACTION_UP && !dragging && !multiTouch &&
                    event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout() &&
                    savedCropRect == null && selectionRect == null && lastCropDownTime != event.downTime
                ) {
                    lastUpTime = event.eventTime
                    lastDownTime = event.downTime
                    lastTapX = x
                    lastTapY = y
                    return true
                }
            }
        }
        return true
    }

    // -- Double-tap detection ----
    /** ACTION_UP time of the last short tap on empty space, or -1. */
    private var lastUpTime: Long = -1L
    /** Down time of the last short tap on empty space. */
    private var lastDownTime: Long = -1L
    /** Position of first tap, for double-tap distance check. */
    private var lastTapX: Float = 0f
    /**
     * Declared after onTouchEvent, but still set up when the object is created like the other
     * fields.
     */
    private var lastTapY: Float = 0f
    /** True if a secondary pointer participated in the current gesture. */
    private var multiTouch: Boolean = false

    companion object {
        /**
         * Matches any run of whitespace, so it can be collapsed to one space in chip text.
         */
        private val whitespacePattern = Regex("\\s+")

        /** Sorts [values] in place and keeps only values more than 1px past the previously kept one. */
        private fun toSnapLines(values: ArrayList<Float>): FloatArray {
            if (values.isEmpty()) return FloatArray(0)
            // Sorting is required for nearestSnap's binary search. Values within 1 px of the last
            // kept one are dropped. For example, [10.0, 10.5, 12.0] becomes [10.0, 12.0].
            if (values.size > 1) values.sort()
            val kept = ArrayList<Float>(values.size)
            for (value in values) {
                if (kept.isEmpty() || value - kept.last() > 1f) kept.add(value)
            }
            return kept.toFloatArray()
        }
    }
}
