/*
 * Concrete capture entry point: request asks the service for an app-triggered capture, and intent
 * builds the explicit intent that the shortcut stores.
 */
package eu.belnevik.circletoshare.capture

import android.content.Context
import android.content.Intent

/**
 * Asks the running screenshot service for a capture via
 * [ScreenshotAccessibilityService.triggerCaptureFromApp].
 */
internal class CaptureTriggerActivity : CaptureStarterActivity() {
    override fun request(service: ScreenshotAccessibilityService) = service.triggerCaptureFromApp()

    companion object {
        /** Intent another app sends to start a capture. */
        const val ACTION = "eu.belnevik.circletoshare.CAPTURE"

        // setClass makes the intent explicit while keeping ACTION, so it matches what an external
        // caller sends.
        fun intent(context: Context): Intent =
            Intent(ACTION).setClass(context, CaptureTriggerActivity::class.java)
    }
}
