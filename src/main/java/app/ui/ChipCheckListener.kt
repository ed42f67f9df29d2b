/*
 * Sends a checked change into the global capture_more_handles flag in the "cts" preferences
 * (mode 0; the callback must be a ScrollshotSettingsActivity). Forwarding to a Chip's own
 * listener, the other mode, is Material's own and is left to it.
 */
package app.ui

import android.content.Context
import android.view.KeyEvent
import android.widget.CompoundButton
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

/**
 * Checked-change listener: mode 0 saves the global handles setting.
 */
class ChipCheckListener(
    val callback: KeyEvent.Callback,
    val mode: Int,
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                val context = callback as ScrollshotSettingsActivity
                val prefs = context.getSharedPreferences("cts", Context.MODE_PRIVATE)
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs.edit().putBoolean("capture_more_handles", isChecked).apply()
            }
        }
    }
}
