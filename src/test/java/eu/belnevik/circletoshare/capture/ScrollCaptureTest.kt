/*
 * Tests capture-more stitching downward and sideways. ScriptedScreenShadow replaces takeScreenshot
 * and dispatchGesture: shots come from the shared queue in order, and each gesture completes at
 * once on its handler. shownButton finds a visible PillButton by label anywhere in the overlay's
 * tree. Each test queues shots of one page moved half a screen at a time and taps a capture button
 * twice. It then checks that the grown bitmap matches the page pixel for pixel. The qualifiers fix
 * the screen at 411 by 891 dp.
 */
package eu.belnevik.circletoshare.capture

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import app.crop.MatrixRectMapper
import app.crop.PillButton
import eu.belnevik.circletoshare.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit
import java.util.concurrent.Executor

/** Hands scripted screenshots to the service's capture callback and completes each gesture at once. */
@Implements(AccessibilityService::class)
class ScriptedScreenShadow : ShadowAccessibilityService() {
    @Implementation
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
        // The callback's Kotlin function is stored in a field named callback, read here by
        // reflection. It is called on the given executor with the next queued shot, or with null
        // once the queue is empty.
        executor.execute { ReflectionHelpers.getField<(Bitmap?) -> Unit>(callback, "callback")(shots.removeFirstOrNull()) }
    }

    @Implementation
    override fun dispatchGesture(gesture: GestureDescription, callback: AccessibilityService.GestureResultCallback?, handler: Handler?): Boolean {
        // The completion is posted to the caller's handler, so a null handler throws here;
        // returning true reports the gesture as accepted.
        handler!!.post { callback?.onCompleted(gesture) }
        return true
    }

    companion object {
        /**
         * The queue is shared by every test in the process, so each test clears it before filling
         * it.
         */
        val shots = ArrayDeque<Bitmap>()
    }
}

/** The overlay's button named [label], or null while it or its row is hidden. */
fun View.shownButton(label: Int): View? = when {
    // A hidden view anywhere on the path returns null, so a hidden row hides all of its buttons.
    visibility != View.VISIBLE -> null
    // The search is depth first and returns the first match in child order. A leaf matches only if
    // it is a PillButton whose content description, or its text when that is null, equals the
    // label's string.
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).shownButton(label) }
    else -> takeIf { it is PillButton && (it.contentDescription ?: it.text).toString() == context.getString(label) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ScriptedScreenShadow::class], qualifiers = "w411dp-h891dp")
class ScrollCaptureTest {

    /**
     * Page row y: each pixel is opaque, with 24 colour bits from a product of y and x / 6 shifted
     * right by 8, so colours repeat in blocks 6 pixels wide.
     */
    private fun row(y: Int, width: Int) = IntArray(width) { x ->
        val h = (y * 7919 + (x / 6) * 104729) * -1640531535
        (0xFF shl 24) or (h ushr 8)
    }

    /**
     * Polls up to 300 rounds of a 5 ms sleep plus 50 ms of looper time, then returns even if
     * done() is still false; the assertions that follow catch that.
     */
    private fun waitUntil(done: () -> Boolean) {
        var waited = 0
        while (!done() && waited++ < 300) {
            Thread.sleep(5)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun captureMoreStitchesScrolledShotsIntoTallerPicture() {
        val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        service.getSharedPreferences("cts", 0).edit().putBoolean("capture_more", true).commit()
        val display = ScrollCapture.displayBounds(service)
        val (w, h) = display.width() to display.height()
        // Shots move by half a screen, so neighbours overlap by h / 2. For example, with h of
        // 2000, the queued shots cover page rows 1000 to 2999 and 2000 to 3999.
        val step = h / 2
        fun shotAt(top: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until h) setPixels(row(top + y, w), 0, w, 0, y, w, 1)
        }
        ScriptedScreenShadow.shots.clear()
        ScriptedScreenShadow.shots.addAll(listOf(shotAt(0), shotAt(step), shotAt(2 * step)))

        // The first screen is passed in directly, so the queue serves only the scrolled shots.
        service.presentOverlay(shotAt(0))
        val overlay = OverlayPresenter.current!!
        overlay.shownButton(R.string.btn_rotate_right)!!.performClick()
        waitUntil { (overlay.bitmap?.height ?: 0) > h }
        val once = overlay.bitmap!!.height
        // Once the picture has grown, the rotate-left and flip pills are hidden.
        assertNull(overlay.shownButton(R.string.btn_rotate_left))
        assertNull(overlay.shownButton(R.string.btn_flip))
        overlay.shownButton(R.string.btn_rotate_right)!!.performClick()
        waitUntil { overlay.bitmap!!.height > once }
        // A crop of the tall picture is no area of the screen, so it starts no sideways run.
        overlay.imageView.setCropRect(Rect(0, 0, w, h))
        assertNull(overlay.shownButton(R.string.btn_capture_right))

        val stitched = overlay.bitmap!!
        assertTrue("height ${stitched.height} after $once, screen $h", stitched.height > once && once > h)
        val got = IntArray(w)
        // Every stitched row y must equal page row y, so no row is repeated or lost at a seam and
        // the picture starts at page row 0.
        for (y in 0 until stitched.height) {
            stitched.getPixels(got, 0, w, 0, y, w, 1)
            assertArrayEquals("row $y", row(y, w), got)
        }
        OverlayPresenter.dismiss(service)
    }

    @Test
    fun sidewaysAreaGrowsByEachSideTap() {
        val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        // The sideways step is stored as 50, and the queued shots move by w / 2.
        service.getSharedPreferences("cts", 0).edit().putBoolean("capture_more", true)
            .putInt("capture_more_step_sideways", 50).commit()
        val display = ScrollCapture.displayBounds(service)
        val (w, h) = display.width() to display.height()
        // Unique along x, the way a sideways strip scrolls.
        fun column(x: Int, y: Int) = (0xFF shl 24) or (((x * 7919 + (y / 6) * 104729) * -1640531535) ushr 8)
        fun shotAt(left: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until h) setPixels(IntArray(w) { column(left + it, y) }, 0, w, 0, y, w, 1)
        }
        ScriptedScreenShadow.shots.clear()
        ScriptedScreenShadow.shots.addAll(listOf(shotAt(0), shotAt(w / 2), shotAt(w)))
        // The area is the full width and rows 200 to 399. It gives the bounds of the only window's
        // root, a scrollable, visible HorizontalScrollView.
        val area = Rect(0, 200, w, 400)
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        shadowOf(window).setRoot(AccessibilityNodeInfo.obtain().apply {
            className = "android.widget.HorizontalScrollView"
            isScrollable = true
            isVisibleToUser = true
            setBoundsInScreen(area)
        })
        shadowOf(service).setWindows(listOf(window))

        service.presentOverlay(shotAt(0))
        val overlay = OverlayPresenter.current!!
        // Idling lays out the overlay before flip is clicked; the flip click starts the choice of
        // area.
        ShadowLooper.idleMainLooper()
        overlay.shownButton(R.string.btn_flip)!!.performClick()
        ShadowLooper.idleMainLooper()
        // MatrixRectMapper maps the area from screen coordinates to the image view's coordinates,
        // so the tap below hits the area as it is drawn.
        val shown = MatrixRectMapper(overlay.imageView)(area)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the area's centre make a tap that picks the area.
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, shown.centerX(), shown.centerY(), 0))
        }
        overlay.shownButton(R.string.btn_capture_right)!!.performClick()
        // The strip must grow wider than the area itself.
        waitUntil { (overlay.bitmap?.width ?: 0) > area.width() }
        val once = overlay.bitmap!!.width
        // Once the strip has grown to the right, the capture-left pill is hidden.
        assertNull(overlay.shownButton(R.string.btn_capture_left))
        overlay.shownButton(R.string.btn_capture_right)!!.performClick()
        waitUntil { overlay.bitmap!!.width > once }

        val strip = overlay.bitmap!!
        assertTrue("width ${strip.width} after $once, area ${area.width()}", strip.width > once && once > area.width())
        val got = IntArray(strip.width)
        for (y in 0 until strip.height) {
            strip.getPixels(got, 0, strip.width, 0, y, strip.width, 1)
            // Row y of the strip must equal page columns area.left onward at page row area.top +
            // y. The strip must therefore start at the area's left edge, and each added piece must
            // continue the columns with none lost or repeated.
            assertArrayEquals("row $y", IntArray(strip.width) { column(area.left + it, area.top + y) }, got)
        }
        OverlayPresenter.dismiss(service)
    }
}
