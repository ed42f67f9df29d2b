package eu.belnevik.circletoshare.capture

import android.os.SystemClock

/**
 * The shade-collapse wait: re-check until the notification shade actually closes (or the
 * deadline passes), then a short settle before the real capture. Reschedules itself in place.
 */
class AwaitShadeCollapsedRunnable(
    private val gen: Int,
    private val service: ScreenshotAccessibilityService,
    private val deadline: Long,
) : Runnable {

    /**
     * A stale run exits without rescheduling, so only the newest capture's wait stays queued.
     */
    override fun run() {
        // A newer bubble capture has started since this wait was scheduled.
        if (gen != service.bubbleCaptureGen) return
        if (service.shadeExpanded() && SystemClock.uptimeMillis() < deadline) {
            // Poll every 20 ms while the shade is still open, until the deadline.
            service.ui.postDelayed(this, 20L)
            return
        }
        // Runs once the shade has closed or time is up, after a 50 ms settle.
        service.ui.postDelayed({ service.runCapture(gen) }, 50L)
    }
}
