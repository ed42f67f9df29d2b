package eu.belnevik.circletoshare.capture

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap

/**
 * Hands a software copy of the screenshot to [callback], or null when the capture or the
 * copy failed.
 */
class CaptureScreenshotCallback(
    private val callback: (Bitmap?) -> Unit,
) : AccessibilityService.TakeScreenshotCallback {

    override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
        val b = try {
            // Copying to ARGB_8888 yields a software bitmap whose pixels can be read after the
            // hardware buffer is gone.
            Bitmap.wrapHardwareBuffer(screenshot.hardwareBuffer, screenshot.colorSpace)?.copy(
                Bitmap.Config.ARGB_8888, false,
            )
        } catch (e: Throwable) {
            null
        }
        try {
            // Closed on every path, whether or not the copy succeeded.
            screenshot.hardwareBuffer.close()
        } catch (e: Throwable) {
            // Closing the buffer is best effort.
        }
        // Called exactly once per success, with null if the copy failed.
        callback(b)
    }

    override fun onFailure(errorCode: Int) {
        // Failures carry no bitmap; the error code is dropped.
        callback(null)
    }
}
