/*
 * Runs MainActivity under Robolectric with native graphics and checks that the main switch is
 * visible. It then renders the whole window into a 1080 by 2340 bitmap and writes it as
 * target/main-activity.png. Finally it clicks the first notice row and expects a popup window to
 * be showing.
 */
package eu.belnevik.circletoshare

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /** Starts App and MainActivity; README's start command runs this and looks at target/main-activity.png. */
    @Test
    fun startsShowsMainSwitchAndNoticePopup() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.findViewById<MaterialSwitch>(R.id.swBubble)
        assertEquals(View.VISIBLE, main.visibility)

        val root = activity.window.decorView
        // Measuring with EXACTLY specs and laying out at the same size gives the decor view the
        // bitmap's exact size, so the drawing fills the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2340)
        val picture = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // mkdirs makes the folder, so opening the stream does not fail when target is missing; the
        // path is relative to the test run's working folder.
        File("target").mkdirs()
        File("target/main-activity.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // A notice row shows its animated preview in a popup.
        activity.findViewById<View>(R.id.noticeRow1).performClick()
        // latestPopupWindow is the popup most recently shown in the application.
        assertTrue(shadowOf(activity.application).latestPopupWindow.isShowing)
    }
}
