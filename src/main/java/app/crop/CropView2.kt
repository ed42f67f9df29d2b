/*
 * Hosts a fullscreen crop editor that switches between a hint-only message mode (showMessage) and
 * a bitmap editing mode (loadBitmap), built as one FrameLayout whose children are toggled by
 * visibility rather than recreated. Button taps go through CropActionRunner instances, and the
 * shared state (textMode, pickingArea, noSelection, delivering, captureMoreChoices and the capture
 * lambdas) is funnelled into updateSideButtons, updateControls and updateCropHint, which recompute
 * which bars show. Background work is tracked as ScanJob and ResultHolder objects whose cancelled
 * flags are set by reset, loadBitmap, showMessage and detach. onMeasure stacks the floating rows
 * above the primary bar once its height is known.
 */
package app.crop

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Layout
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import eu.belnevik.circletoshare.R
import app.binding.ActionBinding
import app.callbacks.ClickHandler
import app.capture.BackgroundTask
import app.capture.ScreenshotStore
import app.capture.ShareAction
import app.ocr.ResultHolder
import app.ocr.TextRecognizer
import app.qr.QrCode
import app.qr.ScanJob
import app.tasks.ClearTask
import app.ui.ActionDispatcher
import app.ui.ActivityScrollTask
import app.ui.SwitchFunction
import app.ui.ScrollshotUtils.dpToPxInt
import app.ui.ScrollshotUtils.getPrefs
import app.ui.ScrollshotUtils.saveLastCrop

/** Fullscreen crop editor */
class CropView2(context: Context) : FrameLayout(context) {

    /** Invoked on Back; while set, the Back key is consumed. */
    var onBackKey: (() -> Unit)? = null

    /**
     * All child views are created once in init and are then only shown, hidden, relabelled or
     * disabled; no method adds or removes them later.
     */
    val imageView: CropView
    private val hintView: TightTextView
    private val cancelButton: PillButton
    private val primaryBar: PillButtonRow
    private val copyTextButton: PillButton
    val scanButton: PillButton
    private val verticalBar: PillButtonRow
    private val aboveButton: PillButton
    private val belowButton: PillButton
    private val sidewaysButton: PillButton
    private val sideBar: PillButtonRow
    private val sideLeftButton: PillButton
    private val sideRightButton: PillButton
    val selectionOverlay: QrHighlightView
    val messageText: TextView
    val messageErrorLabel: TextView
    val openLinkButton: PillButton
    val messagePanel: LinearLayout
    val qrResultLabel: TextView

    /** True if crop rects of the loaded bitmap are not remembered. */
    private var bitmapLocked = false

    /** The bitmap currently displayed, or null in hint mode. */
    var bitmap: Bitmap? = null
        private set

    /** Crop rect remembered from the last bitmap of the same size, or null. */
    var lastCrop: Rect? = null
        private set

    /** QR result shown in the message panel, or null. */
    var pendingResult: QrCode? = null

    /** True while a selection exists; the comments below call that state text mode. */
    private var textMode = false

    /**
     * Records text mode, refreshes the capture rows, then reads the copy_text flag to decide both
     * the recognizer warm-up and how the copy and scan buttons are labelled, so the scan button
     * appears only when that flag is on.
     */
    fun setTextMode(on: Boolean) {
        textMode = on
        updateSideButtons()

        val ctx = context
        val copyText = ctx.getSharedPreferences("cts", Context.MODE_PRIVATE).getBoolean("copy_text", false)
        if (copyText) {
            // Warm up text recognition and push its delayed idle task back by two minutes
            TextRecognizer.workerExecutor.execute(BackgroundTask(context.applicationContext, 1))
            TextRecognizer.mainHandler.removeCallbacks(TextRecognizer.idleRelease)
            TextRecognizer.mainHandler.postDelayed(TextRecognizer.idleRelease, 120000L)
        }
        // With copy_text on, the copy button gets empty text plus a fallbackLabel; otherwise it
        // shows the plain copy label and fallbackLabel is cleared, so switching back never keeps a
        // stale fallback.
        if (copyText) {
            copyTextButton.fallbackLabel = context.getString(R.string.qr_copy_text)
            copyTextButton.text = ""
        } else {
            val label = context.getString(R.string.lbl_copy)
            copyTextButton.fallbackLabel = null
            copyTextButton.text = label
        }
        scanButton.visibility = if (copyText) VISIBLE else GONE
        // This matches the enabled rule in cancelPendingDetection: scanning is allowed only when
        // no scan is running and no export is in progress.
        scanButton.isEnabled = pendingTask == null && !delivering
    }

    /** Active background QR detection task, or null. */
    private var qrDetectTask: ScanJob? = null

    /** Background scan for the active recognize action. */
    var pendingTask: ScanJob? = null
    /**
     * reset and cancelPendingDetection remove this runnable with removeCallbacks, which matches by
     * instance, so the same object has to be kept in this field rather than recreated.
     */
    val hideQrRunnable = ClearTask(5, this)

    /** Holder handed in with the current bitmap; released on reset. */
    var treeRequest: ResultHolder? = null
        private set

    /** True once area picking found nothing to pick. */
    var noSelection = false

    /** True while the user is picking a QR highlight. */
    var pickingArea = false
        private set

    /**
     * Receives the crop rect from deliver through onDeliver; while null, deliver still saves the
     * crop but hands it to no one.
     */
    @JvmField
    var callbacks: TargetListener? = null

    /**
     * Each of these setters calls updateSideButtons, so the capture rows update as soon as a
     * choice or handler changes. With the default ABOVE/BELOW set there is no side direction, so
     * the vertical row is the one that can appear.
     */
    var captureMoreChoices: Set<Direction> = setOf(Direction.ABOVE, Direction.BELOW)
        set(value) {
            field = value
            updateSideButtons()
        }

    var onCaptureMore: ((Direction) -> Unit)? = null
        set(value) {
            field = value
            updateSideButtons()
        }

    var onCaptureSideways: (() -> Unit)? = null
        set(value) {
            field = value
            updateSideButtons()
        }

    var onSidewaysRun: ((Rect, Direction) -> Unit)? = null
        set(value) {
            field = value
            updateSideButtons()
        }

    /**
     * Children are added in drawing order, so views added later (overlay, message panel, result
     * label) are drawn over the crop view and take touches first where they overlap.
     */
    init {
        // Copying the configuration's direction lets Gravity.END and the relative paddings resolve
        // on the correct side for right-to-left locales.
        layoutDirection = resources.configuration.layoutDirection

        imageView = CropView(context).apply {
            visibility = GONE
            onZoomChanged = CropActionRunner(this@CropView2, 13)
            listener = ActionBinding(14, this@CropView2)
        }
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Hint text
        hintView = TightTextView(context).apply {
            gravity = Gravity.CENTER
            breakStrategy = Layout.BREAK_STRATEGY_BALANCED
            text = context.getString(R.string.hint_swipe_to_capture_snap)
            setTextColor(Color.WHITE)
            textSize = 14f
            background = createRoundedBackground(Color.argb(200, 30, 30, 30), 24, true)
            setPadding(dpToPxInt(20), dpToPxInt(10), dpToPxInt(20), dpToPxInt(10))
            compoundDrawablePadding = dpToPxInt(8)
            compoundDrawableTintList = ColorStateList.valueOf(Color.WHITE)
            visibility = GONE
        }
        addView(hintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dpToPxInt(64)
            leftMargin = dpToPxInt(72)
            rightMargin = dpToPxInt(72)
        })

        // Cancel button (top-end)
        cancelButton = createButton("", R.drawable.ic_reset, secondary = false, CropActionRunner(this, 0)).apply {
            contentDescription = context.getString(R.string.btn_reset)
            tooltipText = contentDescription
            visibility = GONE
            compoundDrawablePadding = 0
            // Centre the single icon inside a 48dp square
            setPaddingRelative(dpToPxInt(15), dpToPxInt(15), dpToPxInt(15), dpToPxInt(15))
            minWidth = dpToPxInt(48)
        }
        addView(cancelButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = dpToPxInt(60)
            marginEnd = dpToPxInt(16)
        })

        // Primary bar: Share | Copy | Scan | Save
        primaryBar = PillButtonRow(context).apply {
            visibility = GONE
        }
        // Only share and save are collected here for addExtraButtons; the copy and scan buttons
        // are left out of that array.
        val labeled = arrayOfNulls<PillButton>(2)
        val shareButton = createButton(context.getString(R.string.btn_share), R.drawable.ic_share, secondary = false, CropActionRunner(this, 1)).also { labeled[0] = it }
        copyTextButton = createButton(context.getString(R.string.lbl_copy), R.drawable.ic_copy, secondary = false, CropActionRunner(this, 2))
        scanButton = createButton("", R.drawable.ic_scan, secondary = false, CropActionRunner(this, 3)).apply {
            fallbackLabel = context.getString(R.string.qr_scan)
            text = ""
            visibility = GONE
        }
        val saveButton = createButton(context.getString(R.string.btn_save), R.drawable.ic_download, secondary = true, CropActionRunner(this, 4)).also { labeled[1] = it }
        primaryBar.addButton(shareButton, arrayOf())
        primaryBar.addButton(copyTextButton, arrayOf(context.getString(R.string.lbl_copy)), countWidth = false)
        primaryBar.addButton(scanButton, arrayOf(), false, true)
        primaryBar.addButton(saveButton, arrayOf())
        primaryBar.addExtraButtons(labeled)
        addView(primaryBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dpToPxInt(48)
        })

        // Vertical row: [above] [sideways] [below]
        val verticalLabeled = arrayOfNulls<PillButton>(2)
        aboveButton = createButton(context.getString(R.string.btn_rotate_left), R.drawable.ic_rotate_left, secondary = false, CropActionRunner(this, 5)).also { verticalLabeled[0] = it }
        belowButton = createButton(context.getString(R.string.btn_rotate_right), R.drawable.ic_rotate_right, secondary = false, CropActionRunner(this, 6)).also { verticalLabeled[1] = it }
        sidewaysButton = createButton("", R.drawable.ic_flip_vertical, secondary = false, CropActionRunner(this, 7)).apply {
            contentDescription = context.getString(R.string.btn_flip)
            compoundDrawablePadding = 0
            setPaddingRelative(dpToPxInt(14), dpToPxInt(13), dpToPxInt(14), dpToPxInt(13))
        }
        verticalBar = PillButtonRow(context).apply {
            visibility = GONE
            addButton(aboveButton, arrayOf())
            addButton(sidewaysButton, arrayOf())
            addButton(belowButton, arrayOf())
            addExtraButtons(verticalLabeled)
        }
        addView(verticalBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dpToPxInt(108)
        })

        // Side buttons row: [left capture] [right capture]
        val sideLabeled = arrayOfNulls<PillButton>(2)
        sideLeftButton = createButton(context.getString(R.string.btn_capture_left), R.drawable.ic_capture_left, secondary = false, CropActionRunner(this, 9)).also { sideLabeled[0] = it }
        sideRightButton = createButton(context.getString(R.string.btn_capture_right), R.drawable.ic_capture_right, secondary = false, CropActionRunner(this, 10)).also { sideLabeled[1] = it }
        sideBar = PillButtonRow(context).apply {
            visibility = GONE
            // Button order (left then right) is absolute, not language-mirrored
            layoutDirection = LAYOUT_DIRECTION_LTR
            addButton(sideLeftButton, arrayOf())
            addButton(sideRightButton, arrayOf())
            addExtraButtons(sideLabeled)
        }
        addView(sideBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dpToPxInt(108)
        })

        // QR read mode overlay + message panel
        selectionOverlay = QrHighlightView(context).apply {
            visibility = GONE
        }
        addView(selectionOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The message is capped at four lines with an end ellipsis, so a long decoded payload
        // cannot push the panel's buttons off screen.
        messageText = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
        }
        messageErrorLabel = TextView(context).apply {
            text = context.getString(R.string.share_error)
            setTextColor(Color.rgb(0xFF, 0xB4, 0xAB))
            textSize = 13f
            visibility = GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        openLinkButton = createButton(context.getString(R.string.qr_open), R.drawable.ic_open_in_browser, secondary = true, CropActionRunner(this, 11))
        val copyQrButton = createButton(context.getString(R.string.lbl_copy), R.drawable.ic_copy, secondary = false, CropActionRunner(this, 12))
        messagePanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = createRoundedBackground(Color.argb(235, 30, 30, 30), 20, true)
            setPadding(dpToPxInt(18), dpToPxInt(14), dpToPxInt(18), dpToPxInt(14))
            visibility = GONE
            // A clickable panel consumes its own taps, so they do not fall through to the root
            // click listener installed by showMessage.
            isClickable = true
            addView(messageText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(messageErrorLabel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPxInt(6)
            })
            addView(PillButtonRow(context).apply {
                addButton(copyQrButton, arrayOf())
                addButton(openLinkButton, arrayOf())
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPxInt(10)
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }
        // This bottom margin applies only while the primary bar is gone; onMeasure replaces it
        // once the primary bar is visible.
        addView(messagePanel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dpToPxInt(120)
            leftMargin = dpToPxInt(24)
            rightMargin = dpToPxInt(24)
        })

        qrResultLabel = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            background = createRoundedBackground(Color.argb(235, 30, 30, 30), 24, true)
            setPadding(dpToPxInt(20), dpToPxInt(10), dpToPxInt(20), dpToPxInt(10))
            visibility = GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        addView(qrResultLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dpToPxInt(108)
            leftMargin = dpToPxInt(24)
            rightMargin = dpToPxInt(24)
        })
    }

    /** Show [message] in the hint bubble instead of a bitmap. */
    fun showMessage(message: CharSequence, dismissOnTap: Boolean = true, onClick: (() -> Unit)? = null) {
        // Drops the bitmap and cancels QR detection and the reset work before the bars are hidden,
        // so no late scan result can act on a screen that no longer shows an image.
        background = null
        bitmap = null
        qrDetectTask?.cancelled = true
        qrDetectTask = null
        reset()
        hideMessagePanel()
        imageView.visibility = GONE
        primaryBar.visibility = GONE
        cancelButton.visibility = GONE
        // primaryBar is already GONE here, so updateSideButtons sees canCaptureMore false and hides
        // both capture rows; in the text-mode branch the side bar also stays GONE because it needs
        // a visible primary bar.
        updateSideButtons()
        hintView.text = message
        hintView.setCompoundDrawablesRelative(null, null, null, null)
        hintView.setOnClickListener(if (onClick != null) CallbackClickListener(onClick, 1) else null)
        hintView.isClickable = onClick != null
        hintView.visibility = VISIBLE
        // The root view gets a listener that receives dismissOnTap, while the hint bubble gets its
        // own listener only when onClick is given.
        setOnClickListener(CancelClickListener(dismissOnTap, this))
    }

    /** While [onBackKey] is set, Back leaves area picking or invokes it. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Without a back handler, or for any other key, the event takes normal dispatch. With one
        // set, both the down and the up of Back are consumed, and only an up that was not canceled
        // acts, so one press triggers one action.
        val onBack = this.onBackKey
        if (onBack == null || event.keyCode != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event)
        }

        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
            if (pickingArea) {
                exitPickingArea()
            } else {
                onBack.invoke()
            }
        }
        return true
    }

    /** Enter QR highlight selection mode. */
    fun showPickingAreas(areas: ArrayList<Rect>) {
        // An empty list does not enter picking mode; noSelection is set, and updateControls then
        // says that nothing scrolls sideways and hides the sideways button.
        if (areas.isEmpty()) {
            noSelection = true
            updateControls()
            return
        }
        pickingArea = true
        // The overlay is given a MatrixRectMapper on the crop view as its (Rect) -> RectF mapper, so
        // highlight rects are converted with the crop view's current transform each time they are
        // drawn.
        val mapper = MatrixRectMapper(imageView)
        val tapFn = SwitchFunction(1, this)
        selectionOverlay.apply {
            this.highlights = areas
            this.mapper = mapper
            this.tapListener = tapFn
            visibility = VISIBLE
            invalidate()
        }
        updateControls()
    }

    /** Leave QR highlight selection mode. */
    private fun exitPickingArea() {
        // pressedRect is cleared so that a press held when picking ended is not still marked the
        // next time the overlay is shown.
        pickingArea = false
        selectionOverlay.apply {
            visibility = GONE
            pressedRect = null
        }
        updateControls()
    }

    /** Cancel a running QR scan and hide any pending result label. */
    private fun cancelPendingDetection() {
        // The result label is hidden only when a scan was actually running, so a label shown after
        // a finished scan survives a call made with no pending scan.
        if (pendingTask != null) {
            removeCallbacks(hideQrRunnable)
            qrResultLabel.visibility = GONE
        }
        pendingTask?.cancelled = true
        pendingTask = null
        scanButton.apply {
            // The scan button comes back to full opacity, but stays disabled while an export is
            // running.
            isEnabled = !delivering
            alpha = 1f
        }
    }

    /** Hand the current crop to [callbacks] unless an export is running. */
    fun deliver(action: ShareAction?) {
        // While an export is running the request is dropped. Otherwise the current crop rect,
        // which may be null, is first saved through rememberCrop and then passed to callbacks.
        if (!delivering) {
            val cropRect = imageView.cropRect
            rememberCrop(cropRect)
            callbacks?.onDeliver(action, cropRect)
        }
    }

    /** Cancel pending work tied to the current bitmap. */
    private fun reset() {
        // Clears the result label and any scan, then cancels the holder given with the previous
        // bitmap, so nothing from an earlier image can report into the current one.
        removeCallbacks(hideQrRunnable)
        qrResultLabel.visibility = GONE
        cancelPendingDetection()
        treeRequest?.cancelled = true
        treeRequest = null
    }

    private fun hideMessagePanel() {
        // updateSideButtons runs afterwards because the visibility of both capture rows depends on
        // whether the message panel is showing.
        pendingResult = null
        messagePanel.visibility = GONE
        updateSideButtons()
    }

    /**
     * Build a rounded rectangle background. [withBorder] draws a faint outline.
     */
    private fun createRoundedBackground(
        color: Int,
        radiusDp: Int,
        withBorder: Boolean
    ): GradientDrawable {
        // The corner radius and the 1dp stroke are converted from dp to pixels, so a radiusDp of
        // 24 gives a 24dp corner on any density.
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dpToPxInt(radiusDp).toFloat()
            if (withBorder) setStroke(dpToPxInt(1), Color.argb(90, 255, 255, 255))
        }
    }

    /**
     * Create an icon [PillButton].
     * @param secondary true for a white button with a dark label
     * @param onClick the gesture the button performs
     */
    private fun createButton(
        label: String,
        iconRes: Int,
        secondary: Boolean,
        onClick: () -> Unit
    ): PillButton {
        // Secondary buttons are white with black text and icon and have no border; the others are
        // translucent dark with white text and a faint border.
        val tint = if (secondary) Color.BLACK else Color.WHITE
        val ctx = context
        return PillButton(ctx).apply {
            this.label = ""
            refreshOnSet = true
            textSize = 15f
            setTextColor(tint)
            // mutate gives this button its own drawable state, so setting bounds and tint here
            // does not change the same icon used by other views.
            setCompoundDrawablesRelative(this@CropView2.context.getDrawable(iconRes)!!.mutate().apply {
                setBounds(0, 0, this@CropView2.dpToPxInt(18), this@CropView2.dpToPxInt(18))
            }, null, null, null)
            compoundDrawableTintList = ColorStateList.valueOf(tint)
            // The ripple colour contrasts with the fill: a dark ripple on white secondary buttons
            // and a light ripple on dark ones.
            background = RippleDrawable(ColorStateList.valueOf(if (secondary) Color.argb(48, 0, 0, 0) else Color.argb(64, 255, 255, 255)),
                    createRoundedBackground(if (secondary) Color.WHITE else Color.argb(230, 45, 45, 45), 26, withBorder = !secondary), null)
            gravity = Gravity.CENTER
            minHeight = dpToPxInt(48)
            fallbackLabel = null
            setText(label)
            isClickable = true
            isFocusable = true
            setOnClickListener(CallbackClickListener(onClick, 0))
        }
    }

    /** Save the crop rect so it can seed a fresh crop at the same spot next time. */
    fun rememberCrop(rect: Rect?) {
        // Nothing is stored for a null rect, for a bitmap loaded as locked, or before the crop
        // view reports a bitmap size.
        if (rect == null || bitmapLocked) return
        val dims = imageView.bitmapSize ?: return
        saveLastCrop(context, rect, dims.first, dims.second)
    }

    /**
     * Load a new bitmap into the crop view.
     * If the bitmap has the size of the last saved crop, that crop rect is remembered.
     */
    fun loadBitmap(bitmap: Bitmap, snapBounds: SnapBounds?, locked: Boolean, treeRequest: ResultHolder?) {
        // setDelivering(false) re-enables the bars, and reset cancels the previous holder before
        // the new one is stored; storing it first would have cancelled the new holder.
        bitmapLocked = locked
        setDelivering(false)
        reset()
        this.treeRequest = treeRequest

        val prefs = getPrefs(context)
        imageView.freeform = prefs.getBoolean("freeform_crop", true)
        imageView.snapToEdges = prefs.getBoolean("snap_to_edges", true)
        setBackgroundColor(Color.BLACK)
        setOnClickListener(null)
        isClickable = false
        this.bitmap = bitmap

        // Any detection still running for the previous bitmap is cancelled before the new bitmap
        // is set, so its results cannot land on this one.
        qrDetectTask?.cancelled = true
        qrDetectTask = null
        hideMessagePanel()
        noSelection = false
        if (pickingArea) exitPickingArea()
        imageView.setBitmap(bitmap)
        imageView.setSnapBounds(snapBounds)
        // A malformed qr_color string makes parseColor throw IllegalArgumentException, so the
        // highlight falls back to the default colour instead of crashing.
        imageView.setQrHighlightColor(try {
            Color.parseColor(prefs.getString("qr_color", "#FFCA28") ?: "#FFCA28")
        } catch (_: IllegalArgumentException) {
            Color.parseColor("#FFCA28")
        })
        if (prefs.getBoolean("qr_detect", true)) {
            // Detection runs on its own thread, and the job is kept so that the next loadBitmap,
            // showMessage or detach can set its cancelled flag.
            val job = ScanJob()
            Thread(ActivityScrollTask(bitmap, job, ActionDispatcher(this, 1, bitmap), 3), "qr-detect").start()
            qrDetectTask = job
        }

        imageView.visibility = VISIBLE
        hintView.visibility = VISIBLE
        primaryBar.visibility = VISIBLE
        cancelButton.visibility = VISIBLE
        updateSideButtons()
        // setTextMode(false) runs after the bars are made visible, so its updateSideButtons call
        // and the scan-button state use the new visibility.
        setTextMode(false)

        val width = bitmap.width
        val height = bitmap.height
        var savedCrop: Rect? = null
        // A saved rect is used only when the stored size matches exactly and the rect is
        // non-empty. For example, a 1080x2400 bitmap with stored l/t/r/b 0,200,1080,1400 is
        // accepted; stored r equal to l gives width 0 and is ignored. Missing keys read as 0, so
        // they match no bitmap with a positive width.
        if (prefs.getInt("last_crop_w", 0) == width && prefs.getInt("last_crop_h", 0) == height) {
            val rect = Rect(prefs.getInt("last_crop_l", 0), prefs.getInt("last_crop_t", 0),
                prefs.getInt("last_crop_r", 0), prefs.getInt("last_crop_b", 0))
            if (rect.width() > 0 && rect.height() > 0) {
                savedCrop = rect
            }
        }
        this.lastCrop = savedCrop
        updateCropHint()
    }

    /** Export the cropped bitmap for [shareAction]. */
    fun exportBitmap(bitmap: Bitmap, cropRect: Rect?, shareAction: ShareAction, prefix: String?, isAlive: () -> Boolean, show: (Int?) -> Unit) {
        // Controls are disabled and any pending scan is cancelled before the async export starts,
        // so the crop cannot change while it is being written.
        setDelivering(true)
        ScreenshotStore.executeAsync(context, bitmap, cropRect, shareAction, prefix,
            ResultHandler(isAlive, this, shareAction, show))
    }

    /** Show or hide the crop hint based on whether a crop is active. */
    private fun updateCropHint() {
        // When a saved crop exists, the hint becomes a tappable bubble with a crop icon. Otherwise
        // it shows plain text chosen in this order: no area to pick first, then freeform, then snap
        // wording.
        if (lastCrop != null) {
            hintView.apply {
                setText(if (noSelection) R.string.hint_no_selection else R.string.hint_area_selected)
                setCompoundDrawablesRelative(context.getDrawable(R.drawable.ic_crop)!!.mutate().apply {
                    setBounds(0, 0, this@CropView2.dpToPxInt(18), this@CropView2.dpToPxInt(18))
                }, null, null, null)
                isClickable = true
                setOnClickListener(ClickHandler(6, this@CropView2))
            }
        } else {
            hintView.apply {
                setText(if (noSelection) R.string.hint_swipe_to_capture_no_selection else if (imageView.freeform) R.string.hint_swipe_to_capture else R.string.hint_swipe_to_capture_snap)
                setCompoundDrawablesRelative(null, null, null, null)
                setOnClickListener(null)
                isClickable = false
            }
        }
    }

    /** Show only the controls that match the current crop state. */
    fun updateControls() {
        // In picking mode the hint always asks for an area or a side; in text mode the overlay is
        // only made INVISIBLE, so it keeps its highlights and layout for when text mode ends.
        if (pickingArea) {
            hintView.apply {
                setText(if (textMode) R.string.hint_text_scanned else R.string.hint_scan_text)
                setCompoundDrawablesRelative(null, null, null, null)
                setOnClickListener(null)
                isClickable = false
                visibility = VISIBLE
            }
            selectionOverlay.visibility = if (textMode) INVISIBLE else VISIBLE
        } else {
            // Outside picking mode, the hint is hidden in text mode, and updateCropHint still
            // refreshes its text for when it shows again.
            hintView.visibility = if (textMode) GONE else VISIBLE
            updateCropHint()
        }
        updateSideButtons()
    }

    override fun onDetachedFromWindow() {
        // Both background scan jobs are flagged cancelled so that results arriving after the view
        // leaves the window are ignored.
        qrDetectTask?.cancelled = true
        qrDetectTask = null
        pendingTask?.cancelled = true
        pendingTask = null
        super.onDetachedFromWindow()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A touch that starts outside the message panel closes it, but super still decides
        // interception, so that same touch also reaches the child under it.
        if (messagePanel.visibility == VISIBLE && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val panelBounds = Rect()
            messagePanel.getHitRect(panelBounds)
            if (!panelBounds.contains(ev.x.toInt(), ev.y.toInt())) hideMessagePanel()
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // While the primary bar is gone, the margins set in init are kept.
        if (primaryBar.visibility == GONE) return

        val statusLp = messagePanel.layoutParams as LayoutParams
        // Rows are stacked above the measured primary bar. At density 1 with a 56px bar: panel
        // 128, rows 116, and with a 56px row visible the result label sits at 116+56+12=184.
        val statusGap = dpToPxInt(72)
        val statusBottom = statusGap + primaryBar.measuredHeight

        val rowGap = dpToPxInt(60)
        val rowBottom = rowGap + primaryBar.measuredHeight
        val sideLp = sideBar.layoutParams as LayoutParams
        val verticalLp = verticalBar.layoutParams as LayoutParams
        val resultLp = qrResultLabel.layoutParams as LayoutParams
        // updateSideButtons never shows the vertical and side rows together, so at most one of
        // them is found here; with neither visible, the result label sits right at rowBottom.
        val edgeRow = listOf(verticalBar, sideBar).firstOrNull { it.visibility == VISIBLE }
        val resultBottom = rowBottom + (edgeRow?.measuredHeight?.plus(dpToPxInt(12)) ?: 0)
        // When no margin changed, the first measure pass is already correct and the second pass is
        // skipped.
        if (statusLp.bottomMargin == statusBottom && verticalLp.bottomMargin == rowBottom &&
            sideLp.bottomMargin == rowBottom && resultLp.bottomMargin == resultBottom
        ) return

        statusLp.bottomMargin = statusBottom
        verticalLp.bottomMargin = rowBottom
        sideLp.bottomMargin = rowBottom
        resultLp.bottomMargin = resultBottom
        // A second pass is needed because the margins changed after the children were measured
        // with the old values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun onSideTapped(side: Direction) {
        // With no LEFT or RIGHT in the choices, the side buttons stand for a sideways run on the
        // current crop: the crop is saved, picking ends, and onSidewaysRun gets the rect. Without
        // a crop rect nothing happens.
        if (!captureMoreChoices.contains(Direction.LEFT) && !captureMoreChoices.contains(Direction.RIGHT)) {
            val rect = imageView.cropRect ?: return
            rememberCrop(rect)
            if (pickingArea) exitPickingArea()
            onSidewaysRun?.invoke(rect, side)
        } else {
            // When side directions are offered, the tap just asks for another capture in that
            // direction.
            onCaptureMore?.invoke(side)
        }
    }

    /** Show, hide, and adjust side capture buttons and top/vertical transform pill per settings. */
    fun updateSideButtons() {
        // Unoffered directions get INVISIBLE rather than GONE, so each remaining button keeps its
        // slot. For example, with only LEFT the left button stays in place and the right slot
        // stays empty.
        val choices = captureMoreChoices
        val hasSide = choices.contains(Direction.LEFT) || choices.contains(Direction.RIGHT)
        sideLeftButton.visibility = if (choices.contains(Direction.LEFT)) VISIBLE else INVISIBLE
        sideRightButton.visibility = if (choices.contains(Direction.RIGHT)) VISIBLE else INVISIBLE
        aboveButton.visibility = if (choices.contains(Direction.ABOVE)) VISIBLE else INVISIBLE
        belowButton.visibility = if (choices.contains(Direction.BELOW)) VISIBLE else INVISIBLE
        // The sideways button appears only when both vertical directions are offered,
        // onCaptureSideways is set and area picking has not come up empty.
        sidewaysButton.visibility =
            if (onCaptureSideways == null || noSelection || !choices.contains(Direction.ABOVE) ||
                !choices.contains(Direction.BELOW)
            ) INVISIBLE else VISIBLE

        // The rows can show only with a capture handler, at least one choice, the primary bar on
        // screen, text mode off and the message panel closed.
        val canCaptureMore = onCaptureMore != null && choices.isNotEmpty() && primaryBar.visibility == VISIBLE && !textMode && messagePanel.visibility != VISIBLE
        // In text mode with no side choices, both side buttons are forced visible so they trigger
        // onSidewaysRun through onSideTapped, and the vertical row is hidden.
        if (textMode && !hasSide && onSidewaysRun != null && onCaptureMore != null) {
            sideLeftButton.visibility = VISIBLE
            sideRightButton.visibility = VISIBLE
            verticalBar.visibility = GONE
            sideBar.visibility = if (primaryBar.visibility == VISIBLE && messagePanel.visibility != VISIBLE) VISIBLE else GONE
        } else {
            // Otherwise the vertical row is for vertical-only choices outside picking mode and the
            // side row is for side choices, so the two never show together.
            verticalBar.visibility = if (canCaptureMore && !hasSide && !pickingArea) VISIBLE else GONE
            sideBar.visibility = if (canCaptureMore && hasSide) VISIBLE else GONE
        }
    }

    /** Pass the display frame on to the crop view. */
    fun setDisplayFrame(displayFrame: RectF?) {
        imageView.displayFrame = displayFrame
    }

    /** True while an export is running; editing controls are disabled meanwhile. */
    private var delivering: Boolean = false

    /** Disable crop editing controls while an export is running. */
    fun setDelivering(on: Boolean) {
        delivering = on
        // Turning it on also cancels a running scan; turning it off does not restart one.
        if (on) cancelPendingDetection()
        // Only the direct children of the three bars are disabled and dimmed to half opacity; the
        // cancel button, hint bubble and message panel stay active during an export.
        for (group in listOf(primaryBar, verticalBar, sideBar)) {
            group.alpha = if (on) 0.5f else 1f
            for (i in 0..<group.getChildCount()) {
                group.getChildAt(i).isEnabled = !on
            }
        }
    }
}
