/*
 * Draws QR codes with ZXing into white bitmaps and checks QrScanner.scanSlices. It must report
 * each code's text, with bounds in whole-bitmap coordinates. A tall bitmap must be scanned in
 * overlapping slices. A cancel check that returns true must yield nothing.
 */
package app.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrScannerTest {

    /** Draws a QR code at (left, top) on a white bitmap of the given size. */
    private fun capture(width: Int, height: Int, left: Int, top: Int, text: String): Bitmap {
        // Each code is a 200 by 200 matrix, so left + 200 and top + 200 must stay within the
        // bitmap or setPixel throws.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) bitmap.setPixel(left + x, top + y, Color.BLACK)
        }
        return bitmap
    }

    @Test
    fun codeInCaptureIsFoundWithItsBounds() {
        // The second argument is the cancel check; false never cancels.
        val codes = QrScanner.scanSlices(capture(400, 800, 100, 500, "https://example.org/qr"), { false })
        assertEquals(1, codes.size)
        assertEquals("https://example.org/qr", codes[0].text)
        // (200, 600) is the middle of the square drawn from (100, 500) to (300, 700).
        assertTrue(codes[0].bounds.contains(200, 600))
        assertEquals("https://example.org/qr", QrContentParser.parseContent(codes[0].text))
    }

    @Test
    fun longCaptureIsScannedInSlicesWithBoundsInWholeBitmap() {
        // 300 wide and 5000 tall gives slices of 3796 rows starting at 0 and 3496: the code lies in the second only.
        val codes = QrScanner.scanSlices(capture(300, 5000, 50, 4500, "second slice"), { false })
        assertEquals(listOf("second slice"), codes.map { it.text })
        // Within its slice the code would start near row 1004 (4500 - 3496), yet the bounds still
        // contain row 4600 of the whole bitmap.
        assertTrue(codes[0].bounds.contains(150, 4600))
    }

    @Test
    fun cancelledScanReadsNothing() {
        // With cancellation requested from the start, even a plainly visible code is not read.
        assertTrue(QrScanner.scanSlices(capture(400, 400, 100, 100, "x"), { true }).isEmpty())
    }
}
