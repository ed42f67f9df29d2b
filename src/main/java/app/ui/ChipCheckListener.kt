/*
 * Sends a checked change either into the global capture_more_handles flag in the "cts" preferences
 * or on to the chip's own listener, depending on mode. For mode 0 the callback must be a
 * ScrollshotSettingsActivity, and for any other mode a Chip, or the cast throws.
 */
package app.ui

import android.content.Context
import android.view.KeyEvent
import android.widget.CompoundButton
import com.google.android.material.chip.Chip
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

/**
 * Checked-change listener: mode 0 saves the global handles setting,
 * any other mode forwards to the chip's own listener.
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
            else -> {
                // Null when no listener is set on the chip.
                (callback as Chip).n?.onCheckedChanged(button, isChecked)
            }
        }
    }
}
