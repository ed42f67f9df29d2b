/*
 * Writes a checked change to the "cts" preferences. Mode 0 sets the handles flag and any other
 * mode the snap flag. The key is scoped to packageName when one is given, and is the global key
 * otherwise.
 */
package app.ui

import android.content.Context
import android.widget.CompoundButton
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

/**
 * Saves a capture toggle: for the app in [packageName] when set, otherwise
 * the global value. Mode 0 is the handles toggle, any other mode the
 * snap-to-content toggle.
 */
class CapturePreferenceListener(
    val settingsActivity: ScrollshotSettingsActivity,
    val packageName: String?,
    val mode: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                val editor = settingsActivity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                // Example: "com.x" gives "scrollshot_app.com.x.handles"; null gives
                // "capture_more_handles".
                val key = packageName?.let { "scrollshot_app.$it.handles" } ?: "capture_more_handles"
                editor.putBoolean(key, isChecked).apply()
            }
            else -> {
                val editor = settingsActivity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                // The global snap key is "snap_to_content", which has no capture_more prefix,
                // unlike the handles key.
                val key = packageName?.let { "scrollshot_app.$it.snap" } ?: "snap_to_content"
                editor.putBoolean(key, isChecked).apply()
            }
        }
    }
}
