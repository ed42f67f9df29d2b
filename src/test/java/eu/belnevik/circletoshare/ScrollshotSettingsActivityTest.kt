/*
 * Tests the scrollshot settings screen in two ways. One drags the capture step slider to the end
 * of its track and checks the step stored through ScrollshotUtils. The other binds, recycles and
 * rebinds one app row and checks the icon request count.
 */
package eu.belnevik.circletoshare

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import app.ui.AppEntry
import app.ui.ScrollshotUtils
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScrollshotSettingsActivityTest {

    @Test
    fun draggingStepSliderStoresTheStep() {
        val activity = Robolectric.setupActivity(ScrollshotSettingsActivity::class.java)
        // Idling runs the posted work, so the header is laid out and the slider has a real width
        // before it is touched.
        ShadowLooper.idleMainLooper()
        val slider = activity.header.findViewById<Slider>(R.id.scrollshotCaptureStepSlider)
        assertEquals(50f, slider.value)
        val now = SystemClock.uptimeMillis()
        // x is the slider width minus the track side padding, the right end of the track, so the
        // tap lands on the highest value; the test expects that value to be 80.
        val x = slider.width - slider.trackSidePadding.toFloat()
        val y = slider.height / 2f
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals(80f, slider.value)
        // The stored step must match what the slider shows, so the drag reached storage and not
        // only the view.
        assertEquals(80, ScrollshotUtils.getCaptureStep(activity, null))
    }

    @Test
    fun recycledRowReboundStillCountsForItsIcon() {
        val activity = Robolectric.setupActivity(ScrollshotSettingsActivity::class.java)
        activity.visibleApps = listOf(AppEntry("com.example.notes", "Notes"))
        // The row is bound, recycled and bound again. The count must end at 1: 0 would mean the
        // rebind added nothing after the recycle removed it, and 2 would mean the recycle removed
        // nothing.
        val holder = activity.adapter.onCreateViewHolder(FrameLayout(activity), 1)
        activity.adapter.onBindViewHolder(holder, 1)
        activity.adapter.onViewRecycled(holder)
        activity.adapter.onBindViewHolder(holder, 1)
        // The icon loader only loads a package that a bound row still counts.
        assertEquals(1, activity.iconRequests["com.example.notes"])
    }
}
