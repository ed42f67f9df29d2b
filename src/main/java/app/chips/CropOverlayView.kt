/*
 * Shows a full-screen crop screen over a bitmap. It stacks a CropView, a mode label, a bottom chip
 * bar (cancel, opposite, confirm), two rows of side-capture buttons, an area-picking layer and a
 * panel for a detected QR code. loadBitmap resets the shared flags, reads preferences and starts a
 * background QR scan. It also restores the last saved crop when the bitmap's dimensions match.
 * deliverResult and onSideClicked write the crop under the same preference keys before passing it
 * on. updateSideButtons recomputes which side row shows whenever a callback, the choice set, the
 * processing flag or the panel changes.
 */
package app.chips

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.card.BugReportTask
import app.result.CropResult
import app.scan.QrCode
import app.scan.QrScanner
import app.scan.StopFlag

/**
 * Full-screen overlay with crop UI and cancel button.
 */
class CropOverlayView(
    context: Context,
) : FrameLayout(context) {

    /**
     * Public so callers can reach the crop view directly; the init block hooks its zoom and QR
     * callbacks.
     */
    val cropView = CropView(context)
    private val modeLabel: TextView
    private val topBar: WrappingChipLayout
    private val cancelBtn: ToolButton
    private val confirmBtn: ToolButton
    private val aboveBtn: ToolButton
    private val belowBtn: ToolButton
    private val middleBtn: ToolButton
    private val sideRow: WrappingChipLayout
    private val leftBtn: ToolButton
    private val rightBtn: ToolButton
    private val horizontalSideRow: WrappingChipLayout
    private val pickAreaView: PickAreaView
    private val messageText: TextView
    private val warningText: TextView
    private val backToCropButton: ToolButton
    private val bottomPanel: LinearLayout

    /**
     * Set when the crop view reports a QR code and cleared by hidePanel.
     */
    private var pendingJob: QrCode? = null
    /**
     * Compared by identity in the QR result callback, so a scan of an earlier bitmap cannot
     * overwrite the codes of the current one.
     */
    private var currentBitmap: Bitmap? = null
    /**
     * Non-null only when the saved crop was taken on a bitmap of exactly the same width and
     * height; updateLabel then turns the mode label into a restore button.
     */
    private var restoredCrop: Rect? = null
    /**
     * Belongs to the most recent scan; setting cancelled drops that scan's result when it is
     * posted back, and it is cancelled on reload, detach and recreateListener.
     */
    private var qrDetectCancel: StopFlag? = null
    /**
     * Set when area detection finds nothing; it switches the label text and removes the middle
     * button, and loadBitmap resets it.
     */
    private var isNoAreas = false
    /**
     * Toggled by both opposite buttons through updateConfirmLabels; it relabels cancel and
     * confirm, hides the mode label outside picking and can force the left/right row.
     */
    private var isProcessing = false
    /**
     * When true, neither deliverResult nor onSideClicked writes the crop to preferences.
     */
    private var noSaveCrop = false

    /**
     * While true the back key cancels picking instead of calling onBackKey, and the vertical side
     * row stays hidden.
     */
    var pickingArea = false
        private set

    /**
     * Whenever this is non-null, dispatchKeyEvent consumes every back key event, down and up
     * alike.
     */
    var onBackKey: (() -> Unit)? = null

    /**
     * Any LEFT or RIGHT in the set swaps the vertical row for the horizontal one and routes every
     * side click to onCaptureMore; the setter refreshes visibility at once.
     */
    var captureMoreChoices: Set<Side> = setOf(Side.ABOVE, Side.BELOW)
        set(value) {
            field = value
            updateSideButtons()
        }

    /**
     * Must be non-null for either side row to appear.
     */
    var onCaptureMore: ((Side) -> Unit)? = null
        set(value) {
            field = value
            updateSideButtons()
        }

    /**
     * Only tested for null here: when set and areas exist, the middle pick-area button takes part
     * in the vertical row.
     */
    var onCaptureSideways: (() -> Unit)? = null
        set(value) {
            field = value
            updateSideButtons()
        }

    /**
     * Receives every result together with the current crop, which may be null.
     */
    var callbacks: ResultCallback? = null

    /**
     * Gets the crop and side when left or right is clicked with no horizontal choices; with
     * onCaptureMore it also enables the left/right row while processing.
     */
    var onSidewaysRun: ((Rect, Side) -> Unit)? = null
        set(value) {
            field = value
            updateSideButtons()
        }

    init {
        // Stays hidden until loadBitmap supplies a bitmap.
        cropView.visibility = GONE
        cropView.onZoomChanged = { updateLabel() }
        // A reported QR code fills and opens the panel; the refresh then hides the side rows,
        // which are suppressed while the panel is visible.
        cropView.listener = { qr: QrCode ->
            pendingJob = qr
            messageText.text = qr.text
            warningText.visibility = GONE
            bottomPanel.visibility = VISIBLE
            updateSideButtons()
        }
        // Added first so every later child draws above the bitmap.
        addView(cropView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        modeLabel = TextView(context).apply {
            text = getContext().getString(R.string.mode_smart)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            background = makeRoundedBackground(Color.argb(200, 30, 30, 30), 24, withBorder = true)
            setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
            compoundDrawablePadding = dpToPx(8)
            compoundDrawableTintList = ColorStateList.valueOf(Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
            visibility = GONE
        }
        val labelParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ).apply {
            topMargin = dpToPx(64)
            leftMargin = dpToPx(16)
            rightMargin = dpToPx(16)
        }
        addView(modeLabel, labelParams)

        // Hidden until loadBitmap; its visibility gates the side rows in updateSideButtons and the
        // margin pass in onMeasure.
        topBar = WrappingChipLayout(context).apply { visibility = GONE }
        // While processing this acts as stop and only leaves processing; otherwise it ends the
        // screen with Cancelled.
        cancelBtn = createButton(
            context.getString(R.string.btn_cancel),
            R.drawable.ic_close,
            false,
        ) { if (isProcessing) updateConfirmLabels(false) else deliverResult(CropResult.Cancelled) }
        // Each tap flips the processing state.
        val atOpposite = createButton(
            context.getString(R.string.btn_capture_at_opposite),
            R.drawable.ic_opposite,
            false,
        ) { updateConfirmLabels(!isProcessing) }
        confirmBtn = createButton(
            context.getString(R.string.btn_confirm),
            R.drawable.ic_check,
            true,
        ) { deliverResult(CropResult.Confirmed) }
        topBar.addChip(cancelBtn, context.getString(R.string.btn_cancel), context.getString(R.string.btn_stop))
        topBar.addChip(atOpposite)
        topBar.addChip(confirmBtn, context.getString(R.string.btn_confirming), context.getString(R.string.btn_confirm))
        val barParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply {
            bottomMargin = dpToPx(48)
        }
        addView(topBar, barParams)

        aboveBtn = createButton(context.getString(R.string.btn_above), R.drawable.ic_arrow_up, false) { onSideClicked(Side.ABOVE) }
        belowBtn = createButton(context.getString(R.string.btn_below), R.drawable.ic_arrow_down, false) { onSideClicked(Side.BELOW) }
        // Icon-only, so it needs a content description; a tap asks the crop view for candidate
        // areas and opens the picker, or marks that none exist.
        middleBtn = createButton("", R.drawable.ic_tap_target, false) { showPickAreas(cropView.detectAreas()) }
            .apply {
                contentDescription = context.getString(R.string.btn_tap_target)
                compoundDrawablePadding = 0
                setPaddingRelative(dpToPx(14), dpToPx(13), dpToPx(14), dpToPx(13))
            }
        sideRow = WrappingChipLayout(context).apply { visibility = GONE }
        sideRow.addChip(aboveBtn)
        sideRow.addChip(middleBtn)
        sideRow.addChip(belowBtn)
        val sideParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply {
            // Starting value only; onMeasure replaces it with 60dp plus the bar's measured height.
            bottomMargin = dpToPx(108)
        }
        addView(sideRow, sideParams)

        leftBtn = createButton(context.getString(R.string.btn_left), R.drawable.ic_arrow_left, false) { onSideClicked(Side.LEFT) }
        rightBtn = createButton(context.getString(R.string.btn_right), R.drawable.ic_arrow_right, false) { onSideClicked(Side.RIGHT) }
        horizontalSideRow = WrappingChipLayout(context).apply { visibility = GONE }
        horizontalSideRow.addChip(leftBtn)
        horizontalSideRow.addChip(rightBtn)
        val horizParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply {
            // Same starting value as the vertical row; onMeasure keeps the two margins equal.
            bottomMargin = dpToPx(108)
        }
        addView(horizontalSideRow, horizParams)

        // Added after the bar and side rows, so it draws above them and the crop view.
        pickAreaView = PickAreaView(context)
        pickAreaView.visibility = GONE
        addView(pickAreaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        messageText = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // Four lines with an end ellipsis keep long decoded text from growing the panel.
            maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
        }
        warningText = TextView(context).apply {
            text = context.getString(R.string.msg_quality_warning)
            setTextColor(Color.rgb(255, 180, 171))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            visibility = GONE
            // A polite live region lets accessibility services announce the warning when it
            // becomes visible.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        backToCropButton = createButton(context.getString(R.string.btn_crop_again), R.drawable.ic_crop, true) { hidePanel() }
        // Closes the panel first, then flips processing, which also recomputes the side rows.
        val recaptureButton = createButton(
            context.getString(R.string.btn_capture_at_opposite),
            R.drawable.ic_opposite,
            false,
        ) {
            hidePanel()
            updateConfirmLabels(!isProcessing)
        }

        bottomPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = makeRoundedBackground(Color.argb(235, 30, 30, 30), 20, withBorder = true)
            setPadding(dpToPx(18), dpToPx(14), dpToPx(18), dpToPx(14))
            visibility = GONE
            // Clickable so taps inside the panel are consumed rather than reaching the crop view
            // beneath.
            isClickable = true
            addView(messageText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(warningText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(6)
            })
            val actionRow = WrappingChipLayout(context).apply {
                addChip(recaptureButton)
                addChip(backToCropButton)
            }
            addView(
                actionRow,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dpToPx(10)
                    gravity = Gravity.CENTER_HORIZONTAL
                },
            )
        }
        val panelParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply {
            // Starting value only; onMeasure sets it to 72dp plus the bar's measured height.
            bottomMargin = dpToPx(120)
            leftMargin = dpToPx(24)
            rightMargin = dpToPx(24)
        }
        addView(bottomPanel, panelParams)
    }

    /**
     * Clearing the code before refreshing lets the side rows, hidden while the panel showed, come
     * back.
     */
    private fun hidePanel() {
        pendingJob = null
        bottomPanel.visibility = GONE
        updateSideButtons()
    }

    /**
     * A press outside the panel's hit rect closes it, yet the event still goes through the normal
     * path, so the same touch also reaches the view under it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (bottomPanel.visibility == VISIBLE && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val rect = Rect()
            bottomPanel.getHitRect(rect)
            if (!rect.contains(ev.x.toInt(), ev.y.toInt())) {
                hidePanel()
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * The action fires only on an up that was not cancelled, and both down and up are consumed so
     * nothing else sees the back key; picking mode takes priority over onBackKey.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val backKey = onBackKey
        if (backKey != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                if (pickingArea) {
                    cancelPickArea()
                } else {
                    backKey()
                }
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Stores the crop together with the bitmap size so loadBitmap restores it only for same-sized
     * bitmaps; nothing is saved without a crop, with noSaveCrop set or without a bitmap size, but
     * the callback always fires.
     */
    private fun deliverResult(result: CropResult) {
        val crop = cropView.cropRect
        if (crop != null && !noSaveCrop) {
            cropView.bitmapSize?.let { (w, h) ->
                context.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                    .putInt("last_crop_l", crop.left)
                    .putInt("last_crop_t", crop.top)
                    .putInt("last_crop_r", crop.right)
                    .putInt("last_crop_b", crop.bottom)
                    .putInt("last_crop_w", w)
                    .putInt("last_crop_h", h)
                    .apply()
            }
        }
        callbacks?.onDeliver(result, crop)
    }

    /**
     * Truncates toward zero: at density 2.625, 18dp gives 47.25 and becomes 47 px, and 48dp gives
     * exactly 126 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun makeRoundedBackground(
        color: Int,
        radiusDp: Int,
        withBorder: Boolean,
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dpToPx(radiusDp).toFloat()
            if (withBorder) {
                setStroke(dpToPx(1), Color.argb(90, 255, 255, 255))
            }
        }
    }

    private fun createButton(
        text: String,
        iconResId: Int,
        accent: Boolean,
        listener: () -> Unit,
    ): ToolButton {
        // Accent buttons are black on white with no border; the others are white on translucent
        // dark with a 1dp border. With a null mask, the ripple is clipped to the rounded
        // background.
        return ToolButton(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            val fg = if (accent) Color.BLACK else Color.WHITE
            setTextColor(fg)
            // The relative-compound setter uses the drawable's own bounds, which loadIcon sets.
            setCompoundDrawablesRelative(loadIcon(iconResId), null, null, null)
            compoundDrawablePadding = dpToPx(8)
            compoundDrawableTintList = ColorStateList.valueOf(fg)
            val bg = if (accent) Color.WHITE else Color.argb(230, 45, 45, 45)
            val baseBg = makeRoundedBackground(bg, 26, withBorder = !accent)
            val rippleColor = if (accent) Color.argb(48, 0, 0, 0) else Color.argb(64, 255, 255, 255)
            background = RippleDrawable(ColorStateList.valueOf(rippleColor), baseBg, null)
            gravity = Gravity.CENTER
            minHeight = dpToPx(48)
            setPaddingRelative(dpToPx(18), dpToPx(13), dpToPx(24), dpToPx(13))
            isClickable = true
            isFocusable = true
            setOnClickListener { listener() }
        }
    }

    private fun loadIcon(iconResId: Int): Drawable {
        // mutate keeps the tint applied to this instance from changing other users of the same
        // resource drawable.
        val drawable = context.getDrawable(iconResId)!!.mutate()
        drawable.setBounds(0, 0, dpToPx(18), dpToPx(18))
        return drawable
    }

    /**
     * The flag is set before updateSideButtons runs so the rows reflect the new state; true shows
     * the confirming and stop texts and the stop icon, and false restores confirm, cancel and the
     * close icon.
     */
    private fun updateConfirmLabels(reprocessing: Boolean) {
        isProcessing = reprocessing
        updateSideButtons()
        val confirmText = context.getString(
            if (reprocessing) R.string.btn_confirming else R.string.btn_confirm,
        )
        confirmBtn.text = confirmText
        val cancelText = context.getString(
            if (reprocessing) R.string.btn_stop else R.string.btn_cancel,
        )
        cancelBtn.text = cancelText
        cancelBtn.setCompoundDrawablesRelative(
            loadIcon(if (reprocessing) R.drawable.ic_stop else R.drawable.ic_close),
            null,
            null,
            null,
        )
    }

    /**
     * A restorable crop outranks the mode text; otherwise no-areas is checked before freeform, so
     * an empty detection shows the no-areas text even in freeform mode.
     */
    private fun updateLabel() {
        val savedRect = restoredCrop
        if (savedRect != null) {
            modeLabel.text = context.getString(
                if (isNoAreas) R.string.mode_restore_no_areas else R.string.mode_restore,
            )
            modeLabel.setCompoundDrawablesRelative(loadIcon(R.drawable.ic_restore), null, null, null)
            modeLabel.isClickable = true
            modeLabel.setOnClickListener {
                // Reads the field again at click time rather than using the captured copy.
                restoredCrop?.let { cropView.restoreCrop(it) }
            }
        } else {
            modeLabel.text = context.getString(
                if (isNoAreas) {
                    R.string.mode_no_areas
                } else if (cropView.freeform) {
                    R.string.mode_freeform
                } else {
                    R.string.mode_smart
                },
            )
            modeLabel.setCompoundDrawablesRelative(null, null, null, null)
            modeLabel.setOnClickListener(null)
            modeLabel.isClickable = false
        }
    }

    /** Clears the screen and shows a status message, tappable when a report task is given. */
    private fun recreateListener(message: CharSequence, reportJob: BugReportTask?) {
        // Dropping the bitmap reference and cancelling the flag discards any scan still in flight.
        background = null
        currentBitmap = null
        qrDetectCancel?.cancelled = true
        qrDetectCancel = null
        hidePanel()
        cropView.visibility = GONE
        topBar.visibility = GONE
        updateSideButtons()
        modeLabel.text = message
        modeLabel.setCompoundDrawablesRelative(null, null, null, null)
        modeLabel.setOnClickListener(
            if (reportJob != null) View.OnClickListener { reportJob.run() } else null,
        )
        modeLabel.isClickable = reportJob != null
        modeLabel.visibility = VISIBLE
        // Once the crop UI is gone, a tap anywhere cancels; loadBitmap removes this listener
        // again.
        setOnClickListener { deliverResult(CropResult.Cancelled) }
    }

    /**
     * Buttons missing from the choices become INVISIBLE rather than GONE, so the remaining chips
     * keep their places in the row.
     */
    fun updateSideButtons() {
        val choices = captureMoreChoices
        // Any horizontal choice selects the horizontal row in place of the vertical one.
        val topBottom = choices.contains(Side.LEFT) || choices.contains(Side.RIGHT)
        aboveBtn.visibility = if (choices.contains(Side.ABOVE)) VISIBLE else INVISIBLE
        belowBtn.visibility = if (choices.contains(Side.BELOW)) VISIBLE else INVISIBLE
        middleBtn.visibility =
            if (onCaptureSideways != null && !isNoAreas) {
                // The middle button shows only when both ABOVE and BELOW are offered.
                if (choices.contains(Side.ABOVE) && choices.contains(Side.BELOW)) VISIBLE else INVISIBLE
            } else {
                GONE
            }
        leftBtn.visibility = if (choices.contains(Side.LEFT)) VISIBLE else INVISIBLE
        rightBtn.visibility = if (choices.contains(Side.RIGHT)) VISIBLE else INVISIBLE
        val showPortraitSide =
            onCaptureMore != null &&
                choices.isNotEmpty() &&
                topBar.visibility == VISIBLE &&
                !isProcessing &&
                bottomPanel.visibility != VISIBLE
        // While processing with only vertical choices, both sideways callbacks set, the left/right
        // row is forced on. Example: choices {ABOVE, BELOW}, bar visible, panel hidden gives
        // vertical row GONE, horizontal row VISIBLE with both arrows.
        if (isProcessing && !topBottom && onSidewaysRun != null && onCaptureMore != null) {
            leftBtn.visibility = VISIBLE
            rightBtn.visibility = VISIBLE
            sideRow.visibility = GONE
            horizontalSideRow.visibility =
                if (topBar.visibility == VISIBLE && bottomPanel.visibility != VISIBLE) VISIBLE else GONE
        } else {
            // Outside that case, with {ABOVE, BELOW}, onCaptureMore set, bar visible, not
            // processing, panel hidden and not picking, the vertical row shows and the horizontal
            // one stays GONE.
            sideRow.visibility = if (showPortraitSide && !topBottom && !pickingArea) VISIBLE else GONE
            horizontalSideRow.visibility = if (showPortraitSide && topBottom) VISIBLE else GONE
        }
    }

    private fun onSideClicked(side: Side) {
        // Above and below, and any side with horizontal choices, go straight to onCaptureMore.
        // Otherwise left or right starts a sideways run on the current crop, and nothing happens
        // when there is no crop.
        if (side == Side.ABOVE || side == Side.BELOW ||
            captureMoreChoices.contains(Side.LEFT) || captureMoreChoices.contains(Side.RIGHT)) {
            onCaptureMore?.invoke(side)
        } else {
            val crop = cropView.cropRect
            if (crop != null) {
                // Saves the crop the same way deliverResult does, so a later load of a same-sized
                // bitmap can restore it.
                if (!noSaveCrop) {
                    cropView.bitmapSize?.let { (w, h) ->
                        context.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                            .putInt("last_crop_l", crop.left)
                            .putInt("last_crop_t", crop.top)
                            .putInt("last_crop_r", crop.right)
                            .putInt("last_crop_b", crop.bottom)
                            .putInt("last_crop_w", w)
                            .putInt("last_crop_h", h)
                            .apply()
                    }
                }
                // Picking is closed before the run starts so its layer and label do not stay over
                // the new capture.
                if (pickingArea) {
                    cancelPickArea()
                }
                onSidewaysRun?.invoke(crop, side)
            }
        }
    }

    /** Loads the decoded bitmap into the crop view and kicks off background QR scanning. */
    fun loadBitmap(
        bitmap: Bitmap,
        snapBounds: SnapBounds?,
        noSave: Boolean,
    ) {
        // Both switches default to true when the preference has never been written.
        noSaveCrop = noSave
        cropView.freeform = context.getSharedPreferences("cts", Context.MODE_PRIVATE)
            .getBoolean("freeform_crop", true)
        cropView.snapToEdges = context.getSharedPreferences("cts", Context.MODE_PRIVATE)
            .getBoolean("snap_to_edges", true)
        // The black background and cleared click listener undo what recreateListener set.
        setBackgroundColor(Color.BLACK)
        setOnClickListener(null)
        isClickable = false
        currentBitmap = bitmap
        // The previous scan is cancelled before any new one starts, so only the latest can deliver
        // codes.
        qrDetectCancel?.cancelled = true
        qrDetectCancel = null
        hidePanel()
        isNoAreas = false
        if (pickingArea) {
            cancelPickArea()
        }

        cropView.bitmap = bitmap
        cropView.snapBounds = snapBounds
        // An invalid stored string makes parseColor throw IllegalArgumentException, and the
        // default value is used instead.
        cropView.qrHighlightColor = try {
            Color.parseColor(
                context.getSharedPreferences("cts", Context.MODE_PRIVATE).getString("qr_color", "#FFCA28") ?: "#FFCA28",
            )
        } catch (_: IllegalArgumentException) {
            Color.parseColor("#FFCA28")
        }

        if (context.getSharedPreferences("cts", Context.MODE_PRIVATE).getBoolean("qr_detect", true)) {
            val onResult: (List<QrCode>) -> Unit = { codes ->
                if (currentBitmap === bitmap) {
                    cropView.qrCodes = codes
                }
            }
            val flag = StopFlag()
            // Scan off the main thread; results are dropped once the flag is cancelled.
            Thread(Runnable {
                // The scan runs to completion on its own thread; the flag is checked only when the
                // posted result runs, so a cancelled scan still finishes but its codes are
                // dropped.
                val codes = QrScanner.detect(bitmap)
                QrScanner.handler.post {
                    if (!flag.cancelled) {
                        onResult(codes)
                    }
                }
            }, "qr-detect").start()
            // Stored right after start on the calling thread, and the result is posted back
            // through QrScanner.handler to be checked against this flag.
            qrDetectCancel = flag
        }

        cropView.visibility = VISIBLE
        modeLabel.visibility = VISIBLE
        topBar.visibility = VISIBLE
        updateSideButtons()
        // Leaves processing and resets the button texts, refreshing the side rows a second time
        // with the new flag.
        updateConfirmLabels(false)

        // Restores only on an exact size match and a non-empty rect: a crop saved on 1080x2400
        // comes back for another 1080x2400 bitmap, but not for 1440x3200, and a stored rect with
        // left equal to right is rejected.
        val savedRect = run {
            val prefs = context.getSharedPreferences("cts", Context.MODE_PRIVATE)
            val savedW = prefs.getInt("last_crop_w", 0)
            val savedH = prefs.getInt("last_crop_h", 0)
            if (savedW == bitmap.width && savedH == bitmap.height) {
                Rect(
                    prefs.getInt("last_crop_l", 0),
                    prefs.getInt("last_crop_t", 0),
                    prefs.getInt("last_crop_r", 0),
                    prefs.getInt("last_crop_b", 0),
                ).takeIf { it.width() > 0 && it.height() > 0 }
            } else {
                null
            }
        }
        restoredCrop = savedRect
        updateLabel()
    }

    /**
     * Clearing the areas and refreshing through updateVisibility puts the normal mode label back.
     */
    private fun cancelPickArea() {
        pickingArea = false
        pickAreaView.visibility = GONE
        pickAreaView.areas = null
        updateVisibility()
    }

    private fun showPickAreas(areas: ArrayList<Rect>) {
        // With no candidates the picker never opens; the flag alone changes the label and removes
        // the middle button.
        if (areas.isEmpty()) {
            isNoAreas = true
            updateVisibility()
            return
        }
        pickingArea = true
        pickAreaView.candidates = areas
        // Gives the picking layer the crop view's own mapping, so candidates line up with the
        // displayed bitmap.
        pickAreaView.viewMapper = cropView::mapToView
        // Picking is closed before the capture so the layer is gone when the crop view updates.
        pickAreaView.onAreaSelected = { area ->
            cancelPickArea()
            cropView.captureArea(area)
        }
        pickAreaView.visibility = VISIBLE
        pickAreaView.invalidate()
        updateVisibility()
    }

    /**
     * While picking, the label shows instructions and the picking layer turns INVISIBLE during
     * processing. Outside picking, the label hides during processing and otherwise falls back to
     * updateLabel.
     */
    fun updateVisibility() {
        if (pickingArea) {
            modeLabel.text = context.getString(
                if (isProcessing) R.string.msg_recapture_review else R.string.msg_pick_area,
            )
            modeLabel.setCompoundDrawablesRelative(null, null, null, null)
            modeLabel.setOnClickListener(null)
            modeLabel.isClickable = false
            modeLabel.visibility = VISIBLE
            pickAreaView.visibility = if (isProcessing) INVISIBLE else VISIBLE
        } else {
            modeLabel.visibility = if (isProcessing) GONE else VISIBLE
            updateLabel()
        }
        updateSideButtons()
    }

    /**
     * Stops a pending scan result from being applied after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        qrDetectCancel?.cancelled = true
        qrDetectCancel = null
        super.onDetachedFromWindow()
    }

    /**
     * The first pass measures the bar, then the panel and side rows are lifted above it. Example
     * at density 2.0 with a 120px bar: panel margin 144+120=264 and row margins 120+120=240. The
     * second pass runs only when a margin changed, so steady layouts measure once.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (topBar.visibility != GONE) {
            val botLp = bottomPanel.layoutParams as LayoutParams
            val botMargin = dpToPx(72) + topBar.measuredHeight
            val sideLp = sideRow.layoutParams as LayoutParams
            val horizLp = horizontalSideRow.layoutParams as LayoutParams
            val sideMargin = dpToPx(60) + topBar.measuredHeight
            if (botLp.bottomMargin != botMargin ||
                sideLp.bottomMargin != sideMargin ||
                horizLp.bottomMargin != sideMargin
            ) {
                botLp.bottomMargin = botMargin
                sideLp.bottomMargin = sideMargin
                horizLp.bottomMargin = sideMargin
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    fun setDisplayFrame(rect: RectF?) {
        // Passed straight to the crop view; null is accepted.
        cropView.displayFrame = rect
    }
}
