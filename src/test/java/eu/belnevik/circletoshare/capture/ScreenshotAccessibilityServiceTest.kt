/*
 * Tests ScreenshotAccessibilityService in several ways. It checks the readiness reason, capture
 * requested from the app, the overlay held by OverlayPresenter, and the floating bubble driven by
 * MainActivity's switch. It also checks text scanning into the clipboard and the overlay's
 * capture-more and snap options. connected builds the service and shows it one application window
 * from showBill. scanCopies presents a screen-sized bitmap, taps scan, waits for the task to end
 * and reads the clipboard. dismissOverlay runs after each test.
 */
package eu.belnevik.circletoshare.capture

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.CompoundButton
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenshotAccessibilityServiceTest {

    @Test
    fun notRunningGivesReason() {
        val context = RuntimeEnvironment.getApplication()
        // With no connected service, the reason is the not-enabled string's resource id.
        assertEquals(R.string.status_a11y_not_enabled, ScreenshotAccessibilityService.whyNotReady(context))
    }

    /** Robolectric's screenshot is only a hardware buffer, so a software bitmap is handed in after capture. */
    @Test
    fun connectedServiceShowsOverlayAndCancelRemovesIt() {
        val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        Settings.Secure.putString(service.contentResolver, "enabled_accessibility_services",
            "eu.belnevik.circletoshare/.capture.ScreenshotAccessibilityService")
        service.getSharedPreferences("cts", 0).edit().putBoolean("a11y_consent", true).commit()
        // instance is set when the service connects; once it is listed as enabled and consent is
        // stored, whyNotReady gives null.
        assertSame(service, ScreenshotAccessibilityService.instance)
        assertNull(ScreenshotAccessibilityService.whyNotReady(service))

        // NONE means the request is accepted; the screenshot itself is taken after a delay, so two
        // seconds of looper time are run first.
        assertEquals(ScreenshotAccessibilityService.Refusal.NONE, service.triggerCaptureFromApp())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(service.lastScreenshotUptime > 0)
        val shot = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
        service.presentOverlay(shot)
        // presentOverlay keeps this exact bitmap object in the current overlay and attaches the
        // overlay to a parent.
        assertSame(shot, OverlayPresenter.current!!.bitmap)
        val overlay = OverlayPresenter.current
        assertNotNull(overlay)
        assertNotNull(overlay!!.parent)
        // Cancel must clear current and detach the view.
        overlay.callbacks!!.onCancel()
        assertNull(OverlayPresenter.current)
        assertNull(overlay.parent)
    }

    @Test
    fun bubbleFollowsPrefsAndTapCaptures() {
        val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        service.getSharedPreferences("cts", 0).edit().putBoolean("a11y_consent", true).commit()
        // Overlay permission is granted so the bubble can be added; the click on MainActivity's
        // switch turns it on.
        ShadowSettings.setCanDrawOverlays(true)
        val switch = Robolectric.setupActivity(MainActivity::class.java).findViewById<CompoundButton>(R.id.swBubble)
        switch.performClick()
        ScreenshotAccessibilityService.setBubbleOpacity(service, 40)
        val bubble = ReflectionHelpers.getField<android.view.View>(service, "bubble")
        assertNotNull(bubble.parent)
        // An opacity of 40 gives the bubble an alpha of 0.4, so the value is read as a percent.
        assertEquals(0.4f, bubble.alpha, 0.001f)
        bubble.performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(service.lastScreenshotUptime > 0)
        // A second click on the switch removes the bubble from its parent.
        switch.performClick()
        assertNull(bubble.parent)
    }

    /** The overlay is a singleton that would outlive the test and make the next capture BUSY. */
    @After
    fun dismissOverlay() {
        // instance is null when no service has connected, and then there is nothing to dismiss.
        ScreenshotAccessibilityService.instance?.let { OverlayPresenter.dismiss(it) }
    }

    /** An app window holding a heading and a line of text, inside the display's top left corner. */
    private fun showBill(service: ScreenshotAccessibilityService) {
        // Each node is a visible TextView of com.example.bills with the given text and screen
        // bounds.
        fun node(text: String?, bounds: Rect) = AccessibilityNodeInfo.obtain().apply {
            this.text = text
            setBoundsInScreen(bounds)
            isVisibleToUser = true
            className = "android.widget.TextView"
            packageName = "com.example.bills"
        }
        // The root is 300 by 400. The heading spans y 20 to 60 and the total spans y 100 to 124,
        // so the heading comes first from top to bottom.
        val root = node(null, Rect(0, 0, 300, 400)).apply { className = "android.widget.LinearLayout" }
        shadowOf(root).addChild(node("Invoice 42", Rect(10, 20, 290, 60)).apply { isHeading = true })
        shadowOf(root).addChild(node("Total due 9.99", Rect(10, 100, 290, 124)))
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setRoot(root)
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        // The service reads screen content from this window list.
        shadowOf(service).setWindows(listOf(window))
    }

    private fun connected(): ScreenshotAccessibilityService =
        Robolectric.setupService(ScreenshotAccessibilityService::class.java).also {
            ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected")
            showBill(it)
        }

    private fun screenSized(service: ScreenshotAccessibilityService) = ScrollCapture.displayBounds(service)
        .let { Bitmap.createBitmap(it.width(), it.height(), Bitmap.Config.ARGB_8888) }

    private fun scanCopies(service: ScreenshotAccessibilityService): String? {
        // The bitmap is screen-sized, so the overlay covers the whole display like a real capture.
        service.presentOverlay(screenSized(service))
        val overlay = OverlayPresenter.current!!
        overlay.scanButton.performClick()
        var waited = 0
        // pendingTask stays set while the scan runs; polling stops after 300 rounds of 10 ms.
        while (overlay.pendingTask != null && waited++ < 300) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        // Returns null when nothing was copied.
        return service.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()
    }

    /** No OCR models ship, so the scan reads only the screen's text tree, which needs the text consent. */
    @Test
    fun scanCopiesScreenTextOnlyWithConsent() {
        val service = connected()
        val prefs = service.getSharedPreferences("cts", 0)
        prefs.edit().putBoolean("copy_text", true).commit()
        // copy_text alone copies nothing; without a11y_text_consent, the clipboard stays empty.
        assertNull(scanCopies(service))
        prefs.edit().putBoolean("a11y_text_consent", true).commit()
        val copied = scanCopies(service)!!
        // The failure message is the copied text. Both strings must be present and the heading
        // must come first: a missing total gives indexOf -1, an empty range, and a failure.
        assertTrue(copied, copied.indexOf("Invoice 42") in 0 until copied.indexOf("Total due 9.99"))
    }

    @Test
    fun overlayFollowsCaptureMoreAndSnapSwitches() {
        val service = connected()
        val prefs = service.getSharedPreferences("cts", 0)
        val shot = screenSized(service)
        // snapRects is a private list of the image view, read by reflection.
        fun snapRects() = ReflectionHelpers.getField<List<RectF>>(OverlayPresenter.current!!.imageView, "snapRects")
        service.presentOverlay(shot)
        // With both preferences unset, neither capture-more callback is set and there are no snap
        // rectangles.
        assertNull(OverlayPresenter.current!!.onCaptureMore)
        assertNull(OverlayPresenter.current!!.onCaptureSideways)
        assertTrue(snapRects().isEmpty())
        prefs.edit().putBoolean("capture_more", true).putBoolean("snap_to_content", true).commit()
        // The same shot is shown again after the preferences change; now both callbacks exist and,
        // with the bill window present, at least one snap rectangle.
        service.presentOverlay(shot)
        assertNotNull(OverlayPresenter.current!!.onCaptureMore)
        assertNotNull(OverlayPresenter.current!!.onCaptureSideways)
        assertFalse(snapRects().isEmpty())
    }
}
