/*
 * The accessibility service that takes the screenshot and shows the crop overlay over it. It also
 * keeps the floating bubble, runs "capture more" through ScrollCapture, and reports through its
 * companion why a capture can't start.
 */
package eu.belnevik.circletoshare.capture

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.Toast
import app.crop.CropView2
import app.crop.Direction
import app.crop.ResultHandler
import app.crop.SnapBounds
import app.ui.ScrollshotUtils
import eu.belnevik.circletoshare.R

class ScreenshotAccessibilityService : AccessibilityService() {
    val ui = Handler(Looper.getMainLooper())

    /** When the last screenshot was asked for; ScrollCapture keeps shots apart by this. */
    var lastScreenshotUptime = 0L

    /** Bumped by each capture request, so only the newest shade wait goes on to capture. */
    var bubbleCaptureGen = 0

    /** True from a capture request until its overlay is up or the shot failed. */
    private var capturing = false
    private var bubble: View? = null
    private var scroll: ScrollCapture? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        applyBubbleState()
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        shutDown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        shutDown()
        super.onDestroy()
    }

    private fun shutDown() {
        if (instance === this) instance = null
        removeBubble()
        OverlayPresenter.dismiss(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            scroll?.noteScrolled(event.scrollDeltaX, event.scrollDeltaY)
        }
    }

    override fun onInterrupt() {}

    /** Takes a screenshot of the default display and hands a software copy (or null) to [done]. */
    fun capture(done: (Bitmap?) -> Unit) {
        lastScreenshotUptime = SystemClock.uptimeMillis()
        takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, CaptureScreenshotCallback(done))
    }

    /** A capture asked for by the trigger activity, the tile or the bubble, once the shade is closed. */
    fun triggerCaptureFromApp(): Refusal {
        if (getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true) return Refusal.LOCKED
        if (!getSharedPreferences("cts", Context.MODE_PRIVATE).getBoolean("a11y_consent", false)) return Refusal.NO_CONSENT
        if (capturing || OverlayPresenter.current != null) return Refusal.BUSY
        ui.post(AwaitShadeCollapsedRunnable(++bubbleCaptureGen, this, SystemClock.uptimeMillis() + 1000L))
        return Refusal.NONE
    }

    /** Captures for request [gen] unless a newer one came since. */
    fun runCapture(gen: Int) {
        if (gen != bubbleCaptureGen || capturing) return
        capturing = true
        bubble?.visibility = View.INVISIBLE
        // The bubble is hidden first, so it is not in the shot.
        ui.post {
            capture { shot ->
                capturing = false
                if (shot == null) {
                    bubble?.visibility = View.VISIBLE
                    notify(this, R.string.capture_failed)
                } else {
                    presentOverlay(shot)
                }
            }
        }
    }

    /**
     * Shows the crop overlay over [shot], with "capture more" going through ScrollCapture while
     * the capture_more pref is on, and the screen's text read along with the consent.
     */
    fun presentOverlay(shot: Bitmap) {
        scroll = null
        val prefs = ScrollshotUtils.getPrefs(this)
        val app = frontAppPackage()
        val more = prefs.getBoolean("capture_more", false)
        val display = ScrollCapture.displayBounds(this)
        val info = CaptureInfo(
            if (ScrollshotUtils.getSnapToContent(this, app)) collectSnapBounds() else null,
            if (more) ScrollCapture.findSidewaysAreas(this).map { ScrollCapture.toPicture(it, display, shot) } else emptyList(),
            if (prefs.getBoolean("a11y_text_consent", false)) ScreenTextReader.start(this) else null,
            app)
        val view = OverlayPresenter.show(this, shot, info) { bubble?.visibility = View.VISIBLE }
        if (!more) return
        view.onCaptureMore = { side -> captureMore(view, side) }
        // Sideways: the lists on screen are offered as areas to pick, and a picked one is scrolled.
        view.onCaptureSideways = { view.showPickingAreas(ArrayList(info.areas)) }
        view.onSidewaysRun = { rect, side -> captureSideways(view, rect, side) }
    }

    private fun captureSideways(view: CropView2, rect: Rect, side: Direction) {
        val picture = view.bitmap ?: return
        val capture = ScrollCapture(this, ui, ScrollCapture.toDisplay(rect, ScrollCapture.displayBounds(this), picture))
        scroll = capture
        val going = if (side == Direction.LEFT) ScrollCapture.Direction.UP else ScrollCapture.Direction.DOWN
        OverlayPresenter.hide()
        view.setDelivering(true)
        val handler = ResultHandler(this, { view.setDelivering(false) }, capture, rect)
        capture.beginAndStep(going, { OverlayPresenter.isCurrentOverlay(this, view) }) { handler(it) }
    }

    private fun captureMore(view: CropView2, side: Direction) {
        // A sideways run also sits in scroll: left and right grow it, above and below a vertical one.
        val sideways = side == Direction.LEFT || side == Direction.RIGHT
        val capture = scroll?.takeIf { (it.area != null) == sideways } ?: ScrollCapture(this, ui).also { scroll = it }
        val going = if (side == Direction.ABOVE || side == Direction.LEFT) ScrollCapture.Direction.UP else ScrollCapture.Direction.DOWN
        val start = Rect(0, 0, capture.bitmap?.width ?: 0, capture.bitmap?.height ?: 0)
        // The overlay is taken down while the app underneath scrolls, and comes back with the result.
        OverlayPresenter.hide()
        view.setDelivering(true)
        val handler = ResultHandler(this, { view.setDelivering(false) }, capture, start)
        capture.step(going, { OverlayPresenter.isCurrentOverlay(this, view) }) { handler(it) }
    }

    /** Shows or removes the bubble to match the prefs and the consent. */
    fun applyBubbleState() {
        val prefs = ScrollshotUtils.getPrefs(this)
        if (!prefs.getBoolean("bubble_enabled", false) || !prefs.getBoolean("a11y_consent", false)) {
            removeBubble()
            return
        }
        val view = bubble ?: Button(this).apply {
            setText(R.string.bubble_label)
            setOnClickListener { triggerCaptureFromApp() }
        }.also { b ->
            bubble = b
            getSystemService(WindowManager::class.java).addView(b, WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            })
        }
        view.alpha = prefs.getInt("bubble_opacity", 100) / 100f
    }

    fun previewBubbleOpacity(percent: Int) {
        bubble?.alpha = percent / 100f
    }

    private fun removeBubble() {
        bubble?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        bubble = null
    }

    /** Whether a system window (the notification shade) covers most of the screen. */
    fun shadeExpanded(): Boolean {
        val screen = ScrollCapture.displayBounds(this)
        return windows.any { w ->
            val r = Rect().also { w.getBoundsInScreen(it) }
            w.type == AccessibilityWindowInfo.TYPE_SYSTEM && r.height() > screen.height() / 2
        }
    }

    fun appWindows(): List<AccessibilityWindowInfo> =
        windows.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }

    fun frontAppPackage(): String? {
        val apps = appWindows()
        val front = apps.firstOrNull { it.isActive || it.isFocused } ?: apps.firstOrNull()
        return front?.root?.packageName?.toString()
    }

    /** Bounds of the visible texts and images in the app windows, to snap the crop to. */
    fun collectSnapBounds(): SnapBounds? {
        val screen = ScrollCapture.displayBounds(this)
        val rects = ArrayList<Rect>()
        fun walk(node: AccessibilityNodeInfo, depth: Int) {
            if (!node.isVisibleToUser || depth > 64) return
            if (node.childCount == 0 || node.text != null || node.className?.contains("Image") == true) {
                val r = Rect().also { node.getBoundsInScreen(it) }
                if (!r.isEmpty && r.intersect(screen)) rects.add(r)
            }
            for (i in 0 until node.childCount) node.getChild(i)?.let { walk(it, depth + 1) }
        }
        appWindows().forEach { w -> w.root?.let { walk(it, 0) } }
        return if (rects.isEmpty()) null else SnapBounds(rects, screen.width(), screen.height())
    }

    enum class Refusal { NONE, BUSY, NO_CONSENT, LOCKED }

    companion object {
        @JvmStatic
        var instance: ScreenshotAccessibilityService? = null
            private set

        /** Whether the system lists this service among the enabled accessibility services. */
        fun isListedAsEnabled(context: Context): Boolean {
            val name = ComponentName(context, ScreenshotAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(context.contentResolver, "enabled_accessibility_services") ?: return false
            return enabled.split(':').any {
                val c = ComponentName.unflattenFromString(it)
                c != null && c == name
            }
        }

        /** The text saying why the service isn't running. */
        fun whyNotRunning(context: Context): Int =
            if (isListedAsEnabled(context)) R.string.status_a11y_stopped else R.string.status_a11y_not_enabled

        /** Why a capture can't start now, or null when it can. */
        fun whyNotReady(context: Context): Int? = when {
            !isListedAsEnabled(context) || instance == null -> whyNotRunning(context)
            !context.getSharedPreferences("cts", Context.MODE_PRIVATE).getBoolean("a11y_consent", false) ->
                R.string.capture_refused_consent
            else -> null
        }

        fun notify(context: Context, message: Int) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        fun setBubblePref(context: Context, on: Boolean) {
            ScrollshotUtils.getPrefs(context).edit().putBoolean("bubble_enabled", on).apply()
            instance?.applyBubbleState()
        }

        fun setBubbleOpacity(context: Context, percent: Int) {
            ScrollshotUtils.getPrefs(context).edit().putInt("bubble_opacity", percent).apply()
            instance?.previewBubbleOpacity(percent)
        }

        /** Leaves [view] offering only the ways [capture] can go on after a step that ended in [outcome]. */
        fun offerOpenWays(view: CropView2, capture: ScrollCapture, outcome: ScrollCapture.Outcome) {
            val sideways = capture.area != null
            val ways = if (outcome == ScrollCapture.Outcome.TOO_LONG) emptySet()
                else ScrollCapture.Direction.entries.filter { capture.direction == null || it == capture.direction } - capture.ended
            view.captureMoreChoices = ways.map {
                if (it == ScrollCapture.Direction.UP) (if (sideways) Direction.LEFT else Direction.ABOVE)
                else (if (sideways) Direction.RIGHT else Direction.BELOW)
            }.toSet()
            // A new sideways run maps its crop to the screen, so the picture must still be one screen.
            if (sideways || capture.grown) view.onSidewaysRun = null
        }

        /** Brings the overlay back after a "capture more" step, with the grown picture when there is one. */
        fun onScrollCaptureOutcome(service: ScreenshotAccessibilityService, onFinished: () -> Unit,
                                   capture: ScrollCapture, start: Rect, outcome: ScrollCapture.Outcome) {
            onFinished()
            val picture = capture.bitmap
            if (picture != null && outcome != ScrollCapture.Outcome.FAILED) {
                OverlayPresenter.reload(picture, capture.snapBounds())
                OverlayPresenter.current?.let { offerOpenWays(it, capture, outcome) }
            } else {
                OverlayPresenter.unhide()
                notify(service, R.string.capture_failed)
            }
        }
    }
}
