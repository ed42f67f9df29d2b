/*
 * Drives CropView2 inside a plain activity under Robolectric with native graphics. A QR code drawn
 * into a capture must be found and labelled. A drag must first draw a crop rectangle and then move
 * it, and deliver must pass that rectangle to the callbacks. A PillButtonRow must measure a gone
 * button as taking no space. The QR checks read the image view's private qrCodes and qrLabels
 * fields by reflection, and drag builds a synthetic touch gesture that the image view handles as a
 * user would.
 */
package app.crop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.capture.ShareAction
import app.qr.QrCode
import app.qr.QrContentParser
import app.ui.ScrollshotUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropView2Test {
    private val activity = Robolectric.setupActivity(Activity::class.java)
    /**
     * The view is set as the content view so it is attached and laid out before any touch or load.
     */
    private val view = CropView2(activity).also { activity.setContentView(it) }

    /**
     * Runs the tasks pending on the main looper, such as those posted after a load or a gesture.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Sends DOWN, then ten MOVEs 20 ms apart at evenly spaced points, then UP at 220 ms. From (60,
     * 80) to (200, 240), for example, the fifth move lands at (130, 160).
     */
    private fun drag(target: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        for (i in 1..10) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0))
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, toY, 0))
        idle()
    }

    @Test
    fun qrCodeInCaptureIsFoundAndHighlighted() {
        val matrix = QRCodeWriter().encode("https://example.org/menu", BarcodeFormat.QR_CODE, 200, 200)
        val shot = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The 200 px code is drawn with its top-left corner at (100, 300), so it covers up to
        // (300, 500), the box checked below.
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) shot.setPixel(100 + x, 300 + y, Color.BLACK)
        view.loadBitmap(shot, null, false, null)
        var waited = 0
        // Detection finishes some time after loadBitmap, so this polls for up to 200 rounds of 20
        // ms, idling the looper each round.
        while (ReflectionHelpers.getField<List<QrCode>>(view.imageView, "qrCodes").isEmpty() && waited++ < 200) {
            Thread.sleep(20)
            idle()
        }
        // single() fails on no code or on more than one.
        val code = ReflectionHelpers.getField<List<QrCode>>(view.imageView, "qrCodes").single()
        assertEquals("https://example.org/menu", QrContentParser.parseContent(code.text))
        // The bounds are in bitmap pixels and must fall inside the drawn square.
        assertTrue(Rect(100, 300, 300, 500).contains(code.bounds))
        // The highlight is laid out over the code in view coordinates.
        assertEquals(1, ReflectionHelpers.getField<List<Any>>(view.imageView, "qrLabels").size)
    }

    @Test
    fun cropIsDrawnMovedAndDelivered() {
        // A blank bitmap, so no QR detection gets in the way of the crop gestures.
        view.loadBitmap(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888), null, false, null)
        idle()
        val image = view.imageView
        // The first drag starts with no crop, so it draws one spanning the gesture.
        drag(image, 60f, 80f, 200f, 240f)
        val drawn = image.cropRect!!
        // This drag starts at (130, 160), the midpoint of the first gesture and therefore inside
        // the drawn crop, so it moves the crop by (30, 40) instead of drawing a new one.
        drag(image, 130f, 160f, 160f, 200f)
        val moved = image.cropRect!!
        assertEquals(drawn.width() to drawn.height(), moved.width() to moved.height())
        // The crop shifted down and right and kept its size.
        assertTrue(moved.left > drawn.left && moved.top > drawn.top)
        var delivered: Rect? = null
        // The callbacks are set only now; deliver hands the current crop to onDeliver.
        view.callbacks = object : TargetListener {
            override fun onCancel() {}
            override fun onDeliver(target: ShareAction?, cropRect: Rect?) { delivered = cropRect }
        }
        view.deliver(ShareAction.COPY)
        assertEquals(moved, delivered)
    }

    /**
     * The Scan button is GONE, and the width below leaves room for Save alone, with twice 6 dp
     * added.
     */
    @Test
    fun goneButtonTakesNoRoomInItsRow() {
        val row = PillButtonRow(activity)
        val save = PillButton(activity).apply { text = "Save" }
        val scan = PillButton(activity).apply { text = "Scan"; visibility = View.GONE }
        row.addButton(save, arrayOf("Save"))
        row.addButton(scan, arrayOf("Scan"))
        // Just room for the one button on screen, at full size.
        val width = row.paddingLeft + row.paddingRight + row.measureButtonWidth(save) +
            2 * with(ScrollshotUtils) { row.dpToPxInt(6) }
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // Save keeps its full label, so the row did not shorten it to fit.
        assertEquals("Save", save.text.toString())
        // The row stays horizontal, which means the gone button claimed none of the width.
        assertEquals(false, row.vertical)
    }
}
