/*
 * Tests the assist session's screenshot path. newSession builds an AssistSession on the
 * application, sets its system service to a reflection proxy and its token to a fresh Binder, then
 * calls onCreate. The first test sends null and then a bitmap to onHandleScreenshot and saves a
 * crop to MediaStore. The second turns capture_more on and runs a downward capture through
 * ScreenshotAccessibilityService, with ScriptedScreenShadow serving the screens. Both read results
 * from the same cropView.
 */
package eu.belnevik.circletoshare.assist

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Binder
import android.provider.MediaStore
import android.widget.TextView
import app.capture.ShareAction
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService
import eu.belnevik.circletoshare.capture.ScriptedScreenShadow
import eu.belnevik.circletoshare.capture.ScrollCapture
import eu.belnevik.circletoshare.capture.shownButton
import eu.belnevik.circletoshare.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistSessionTest {

    private fun newSession(): AssistSession {
        val session = AssistSession(RuntimeEnvironment.getApplication())
        // The system's side of the session (its token and manager service) stands in for the host.
        val manager = Class.forName("com.android.internal.app.IVoiceInteractionManagerService")
        // The proxy answers true for any method that returns a primitive boolean and null for
        // every other method, so the session's calls into the manager get an answer.
        ReflectionHelpers.setField(session, "mSystemService",
            Proxy.newProxyInstance(manager.classLoader, arrayOf(manager)) { _, method, _ -> if (method.returnType == Boolean::class.javaPrimitiveType) true else null })
        ReflectionHelpers.setField(session, "mToken", Binder())
        // Both fields are set before onCreate, so the session's own setup already sees them.
        session.onCreate()
        return session
    }

    @Test
    fun screenshotShowsCropOverlayAndDeliverySavesAndNoScreenshotSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        val session = newSession()
        // Without a screenshot, the crop view must still appear and show capture_failed in its
        // private hintView.
        session.onHandleScreenshot(null)
        assertEquals(app.getString(R.string.capture_failed),
            ReflectionHelpers.getField<TextView>(session.cropView, "hintView").text.toString())
        val shot = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        session.onHandleScreenshot(shot)
        val view = session.cropView!!
        // sameAs compares pixels, so the view may hold either this bitmap or a copy of it.
        assertTrue(view.bitmap!!.sameAs(shot))

        val out = ByteArrayOutputStream()
        // The output stream is tied to the row URI the test expects the single insert to return,
        // so the saved PNG bytes land in out.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out)
        // Saving runs in the background, so the loop polls up to 200 times, 20 ms apart, until
        // bytes arrive.
        view.callbacks!!.onDeliver(ShareAction.SAVE, Rect(0, 0, 100, 100))
        var waited = 0
        while (out.size() == 0 && waited++ < 200) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // single() fails unless exactly one row was inserted, and that row must be typed
        // image/png.
        assertEquals("image/png", shadowOf(app.contentResolver).insertStatements.single().contentValues
            .getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(out.size() > 0)
    }

    @Test
    @Config(shadows = [ScriptedScreenShadow::class])
    fun captureMoreStepsThroughTheService() {
        val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        val prefs = service.getSharedPreferences("cts", 0)
        // Screenshots are made the size of the display, so each one is a full screen.
        val display = ScrollCapture.displayBounds(service)
        // Rows differ all the way down, so each shot half a screen further joins below the last.
        fun shotAt(top: Int) = Bitmap.createBitmap(display.width(), display.height(), Bitmap.Config.ARGB_8888).apply {
            // Each pixel is opaque, and its 24 colour bits come from a product of page row top + y
            // and x / 6, shifted right by 8. The shot at top t therefore shows page rows t to t +
            // height - 1, so shotAt(height / 2) repeats the lower half of shotAt(0).
            for (y in 0 until height) for (x in 0 until width) setPixel(x, y, (0xFF shl 24) or (((top + y) * 7919 + x / 6 * 104729) * -1640531535 ushr 8))
        }
        // shots is a shared companion queue, so it is cleared before use; the shadow serves one
        // shot for each takeScreenshot call, and null once the queue is empty.
        ScriptedScreenShadow.shots.clear()
        ScriptedScreenShadow.shots.addAll(listOf(shotAt(0), shotAt(display.height() / 2)))
        val session = newSession()
        session.onHandleScreenshot(shotAt(0))
        val view = session.cropView!!
        // With capture_more off, no pill labelled btn_rotate_right is shown; that is the button
        // this test clicks to make the picture taller.
        assertNull(view.shownButton(R.string.btn_rotate_right))
        prefs.edit().putBoolean("capture_more", true).commit()
        // The preference is read again on each screenshot, and the same cropView is reused, which
        // is why view is still checked after later calls.
        session.onHandleScreenshot(shotAt(0))
        view.shownButton(R.string.btn_rotate_right)!!.performClick()
        var waited = 0
        // Polls up to 300 rounds, each sleeping 5 ms and running 50 ms of looper time, until the
        // picture is taller than the screen.
        while (view.bitmap!!.height <= display.height() && waited++ < 300) {
            Thread.sleep(5)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        assertTrue(view.bitmap!!.height > display.height())
        // Once the picture has grown downward, the rotate-left pill is hidden.
        assertNull(view.shownButton(R.string.btn_rotate_left))

        // The next screenshot has every way again, until the switch goes off.
        session.onHandleScreenshot(shotAt(0))
        assertNotNull(view.shownButton(R.string.btn_rotate_left))
        // A fresh screenshot offers the sideways run again.
        assertNotNull(view.onSidewaysRun)
        prefs.edit().putBoolean("capture_more", false).commit()
        session.onHandleScreenshot(shotAt(0))
        assertNull(view.shownButton(R.string.btn_rotate_right))
    }
}
