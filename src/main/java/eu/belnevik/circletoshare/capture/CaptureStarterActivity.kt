/*
 * Shared entry for capture launches. onCreate reads the screenshot service's static instance and
 * its readiness check, then either opens the main app with a toast giving the reason or hands the
 * service to the subclass's request. Whatever happens, the activity finishes in that same
 * onCreate.
 */
package eu.belnevik.circletoshare.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.ui.LocaleContextWrapper
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService.Refusal

/**
 * Base for the capture entry points: resolves the running screenshot service and starts a
 * capture through [request]. Opens the app instead when setup is not complete.
 */
internal abstract class CaptureStarterActivity : Activity() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleContextWrapper(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = ScreenshotAccessibilityService.instance
        // whyNotReady yields a string resource id, which openApp passes to the toast, or null when
        // a capture can start.
        val blockedBy = ScreenshotAccessibilityService.whyNotReady(this)
        when {
            // Not ready: show why and open the app.
            blockedBy != null -> openApp(blockedBy)
            // If setup is complete but no service instance exists, neither branch runs and the
            // activity just finishes.
            service != null ->
                when (request(service)) {
                    // Only a lock-screen refusal is reported here; the other outcomes stay silent.
                    Refusal.NONE, Refusal.BUSY, Refusal.NO_CONSENT -> Unit
                    Refusal.LOCKED -> onLocked()
                }
        }
        finish()
    }

    /** Warn about the lock screen. */
    open fun onLocked() {
        ScreenshotAccessibilityService.notify(this, R.string.capture_refused_locked)
    }

    /** Start the capture this caller wants, reporting if it couldn’t. */
    abstract fun request(service: ScreenshotAccessibilityService): Refusal

    private fun openApp(reason: Int) {
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        // NEW_TASK with CLEAR_TOP brings MainActivity up and clears any activities above an
        // existing instance in its task.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
}
