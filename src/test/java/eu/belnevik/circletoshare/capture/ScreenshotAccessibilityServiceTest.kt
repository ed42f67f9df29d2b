package eu.belnevik.circletoshare.capture

import android.graphics.Bitmap
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import eu.belnevik.circletoshare.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenshotAccessibilityServiceTest {

    @Test
    fun notRunningGivesReason() {
        val context = RuntimeEnvironment.getApplication()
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
        assertSame(service, ScreenshotAccessibilityService.instance)
        assertNull(ScreenshotAccessibilityService.whyNotReady(service))

        assertEquals(ScreenshotAccessibilityService.Refusal.NONE, service.triggerCaptureFromApp())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(service.lastScreenshotUptime > 0)
        val shot = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
        service.presentOverlay(shot)
        assertSame(shot, OverlayPresenter.current!!.bitmap)
        val overlay = OverlayPresenter.current
        assertNotNull(overlay)
        assertNotNull(overlay!!.parent)
        overlay.callbacks!!.onCancel()
        assertNull(OverlayPresenter.current)
        assertNull(overlay.parent)
    }

    @Test
    fun bubbleFollowsPrefsAndTapCaptures() {
        val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        service.getSharedPreferences("cts", 0).edit().putBoolean("a11y_consent", true).commit()
        ScreenshotAccessibilityService.setBubblePref(service, true)
        ScreenshotAccessibilityService.setBubbleOpacity(service, 40)
        val bubble = ReflectionHelpers.getField<android.view.View>(service, "bubble")
        assertNotNull(bubble.parent)
        assertEquals(0.4f, bubble.alpha, 0.001f)
        bubble.performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(service.lastScreenshotUptime > 0)
        ScreenshotAccessibilityService.setBubblePref(service, false)
        assertNull(bubble.parent)
    }
}
