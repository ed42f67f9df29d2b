/*
 * Tests each way a capture can start. These are the launcher shortcut activity, the
 * CaptureTriggerActivity intent with and without a running service, and the quick settings tile
 * through TileCaptureActivity. startService connects the accessibility service, lists it in
 * enabled_accessibility_services and stores a11y_consent. captured runs two seconds of main looper
 * time and then reports whether a screenshot was taken.
 */
package eu.belnevik.circletoshare.capture

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.tile.CaptureTileService
import eu.belnevik.circletoshare.tile.TileCaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CaptureEntryTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun startService(): ScreenshotAccessibilityService {
        val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
        // onServiceConnected is called by reflection, the way the system would call it after
        // binding.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        // With the service connected, listed here and consented to, whyNotReady returns null in
        // the service's own test, so the capture is not refused.
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services",
            "eu.belnevik.circletoshare/.capture.ScreenshotAccessibilityService")
        app.getSharedPreferences("cts", 0).edit().putBoolean("a11y_consent", true).commit()
        return service
    }

    /** True once the service has gone through the shade wait to takeScreenshot. */
    private fun captured(service: ScreenshotAccessibilityService): Boolean {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // lastScreenshotUptime stays 0 until the service has requested a screenshot.
        return service.lastScreenshotUptime > 0
    }

    @Test
    fun shortcutActivityReturnsCaptureShortcut() {
        val activity = Robolectric.buildActivity(CaptureShortcutActivity::class.java).setup().get()
        // The activity sets its result during setup, as a shortcut result that holds the launch
        // intent and a name.
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        @Suppress("DEPRECATION")
        val shortcut = result.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
        // The shortcut must launch CaptureTriggerActivity's own action and carry the
        // widget_capture_title label.
        assertEquals(CaptureTriggerActivity.ACTION, shortcut.action)
        assertEquals(app.getString(R.string.widget_capture_title), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
    }

    @Test
    fun captureIntentWithoutServiceShowsReasonAndOpensApp() {
        Robolectric.buildActivity(CaptureTriggerActivity::class.java, CaptureTriggerActivity.intent(app)).setup()
        // Without a ready service, the trigger shows the not-enabled reason in a toast and opens
        // MainActivity.
        assertEquals(app.getString(R.string.status_a11y_not_enabled), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun captureIntentWithServiceCaptures() {
        val service = startService()
        val activity = Robolectric.buildActivity(CaptureTriggerActivity::class.java, CaptureTriggerActivity.intent(app)).setup().get()
        // The trigger finishes itself at once, and the capture then goes on in the service.
        assertTrue(activity.isFinishing)
        assertTrue(captured(service))
    }

    @Test
    fun tileClickCapturesThroughService() {
        val service = startService()
        val tile = Robolectric.setupService(CaptureTileService::class.java)
        // Robolectric records started activities without launching them, so the test builds
        // TileCaptureActivity from the intent the tile started.
        tile.onClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TileCaptureActivity::class.java.name, started.component!!.className)
        Robolectric.buildActivity(TileCaptureActivity::class.java, started).setup()
        assertTrue(captured(service))
    }
}
