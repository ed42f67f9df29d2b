/*
 * Callback that writes the Int it receives into the "cts" preferences, under capture_more_step for
 * mode 0 and capture_more_step_sideways for any other mode, and returns Unit.
 */
package app.ui

import android.content.Context
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

/**
 * Saves the global scroll-capture step: vertical for [mode] 0, sideways otherwise.
 */
class CaptureStepSaver(
    val settingsActivity: ScrollshotSettingsActivity,
    val mode: Int,
) : (Int) -> Unit {
    override fun invoke(step: Int) {
        val prefs = settingsActivity.getSharedPreferences("cts", Context.MODE_PRIVATE)
        when (mode) {
            0 -> prefs.edit().putInt("capture_more_step", step).apply()
            else -> prefs.edit().putInt("capture_more_step_sideways", step).apply()
        }
    }
}
