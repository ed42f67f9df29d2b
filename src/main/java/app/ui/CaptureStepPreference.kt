/*
 * Callback that stores an Int step in the "cts" preferences. Mode 0 uses the vertical key and any
 * other mode the sideways key. Each key is scoped to packageName when one is given, and is the
 * global key otherwise.
 */
package app.ui

import android.content.Context
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

/**
 * Saves a scroll-capture step: for the app in [packageName] when set,
 * otherwise the global value. Mode 0 is the vertical step, any other
 * mode the sideways step.
 */
class CaptureStepPreference(
    val settingsActivity: ScrollshotSettingsActivity,
    val packageName: String?,
    val mode: Int,
) : (Int) -> Unit {
    override fun invoke(step: Int) {
        when (mode) {
            0 -> {
                val editor = settingsActivity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                // Example: "com.x" gives "scrollshot_app.com.x.step"; null gives
                // "capture_more_step", the same key CaptureStepSaver writes for mode 0.
                val key = packageName?.let { "scrollshot_app.$it.step" } ?: "capture_more_step"
                editor.putInt(key, step).apply()
            }
            else -> {
                val editor = settingsActivity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                // The same scoping applies: null packageName gives the global sideways key.
                val key = packageName?.let { "scrollshot_app.$it.step_sideways" } ?: "capture_more_step_sideways"
                editor.putInt(key, step).apply()
            }
        }
    }
}
