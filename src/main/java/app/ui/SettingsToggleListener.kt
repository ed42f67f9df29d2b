/*
 * Saves each settings switch to the "cts" preferences and keeps the views that depend on it in
 * step, with kind choosing the switch. Every branch skips its write while activity.initializing is
 * set, so restoring switches from stored values neither writes them back nor opens dialogs.
 * Turning on the copy-text, bubble, snap-to-content or capture-more switch can first lead to a
 * notice dialog or to needsSetup, and either can stop the write.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService

/** The settings view's toggles all follow one pattern: save the value and maybe show or hide a dependent option. */
class SettingsToggleListener(val activity: MainActivity, val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        val ui = activity
        val kind = kind
        when (kind) {
            0 -> {  // SAVE_PER_APP
                if (ui.initializing) return
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("save_per_app", checked).apply()
            }
            1 -> {  // QR_DETECT
                // Visibility is set before the initializing check, so the dependent option also
                // follows the restored state during setup.
                ui.findViewById<View>(R.id.copyQrContent).visibility = if (checked) View.VISIBLE else View.GONE
                if (ui.initializing) return
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("qr_detect", checked).apply()
            }
            2 -> {  // COPY_TEXT
                ui.findViewById<View>(R.id.copyTextMarkdown).visibility = if (checked) View.VISIBLE else View.GONE
                if (ui.initializing) return
                if (checked && !ui.getSharedPreferences("cts", Context.MODE_PRIVATE).getBoolean("copy_text", false)) {
                    val fm = ui.supportFragmentManager
                    // showNow cannot run once the state is saved, so the switch is turned off
                    // instead. That change calls this listener again with false, which hides the
                    // Markdown option and stores false.
                    if (fm.isStateSaved) {
                        button.isChecked = false
                        return
                    }
                    val tag = "experimental_notice:COPY_TEXT"
                    // The tag lookup stops a repeated toggle from opening a second notice.
                    if (fm.findFragmentByTag(tag) == null) {
                        val notice = AboutDialogFragment()
                        notice.arguments = Bundle().apply { putString("feature", "COPY_TEXT") }
                        notice.showNow(fm, tag)
                    }
                }
                // The notice check above reads the previously stored value, so the notice appears
                // each time the switch goes from a stored false to on. The new value is saved
                // whether or not the notice opened.
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("copy_text", checked).apply()
            }
            3 -> {  // COPY_MARKDOWN
                if (ui.initializing) return
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("copy_text_markdown", checked).apply()
            }
            4 -> {  // BUBBLE
                // When turning on needs setup, nothing is saved and the bubble apps list keeps its
                // visibility. In this branch the visibility is never changed while initializing.
                if (ui.initializing || (checked && ui.needsSetup(button))) return
                ScreenshotAccessibilityService.setBubblePref(ui, checked)
                ui.findViewById<View>(R.id.bubbleApps).visibility = if (checked) View.VISIBLE else View.GONE
            }
            5 -> {  // FREEFORM_CROP
                if (ui.initializing) return
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("freeform_crop", checked).apply()
            }
            6 -> {  // SNAP_TO_EDGES
                if (ui.initializing) return
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("snap_to_edges", checked).apply()
            }
            7 -> {  // SNAP_TO_CONTENT
                if (ui.initializing || (checked && ui.needsSetup(button))) return
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("snap_to_content", checked).apply()
            }
            else -> {  // CAPTURE_MORE
                if (ui.initializing) return
                if (checked) {
                    val sp = ui.getSharedPreferences("cts", Context.MODE_PRIVATE)
                    // The setup check runs only when the stored value is false, so a switch that
                    // was already on skips it.
                    if (!sp.getBoolean("capture_more", false) && ui.needsSetup(button)) return
                }
                ui.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("capture_more", checked).apply()
            }
        }
    }
}
