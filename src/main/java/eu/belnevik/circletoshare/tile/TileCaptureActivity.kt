package eu.belnevik.circletoshare.tile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService

/**
 * An invisible activity for captures that start from the shade. Starting it closes the shade,
 * and the service then waits for the shade to be collapsed before it takes the shot.
 */
class TileCaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = ScreenshotAccessibilityService.instance
        if (service == null) {
            ScreenshotAccessibilityService.whyNotReady(this)?.let { ScreenshotAccessibilityService.notify(this, it) }
        } else {
            service.triggerCaptureFromApp()
        }
        finish()
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(
                Intent(context, TileCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
