/*
 * Handles results and callbacks for `MainActivity`: a mode-selected activity-result handler for
 * the disclosure screens and the save-folder picker, a float-to-label formatter, and a
 * window-insets listener that pads a view. The integer `mode` decides how the result is cast.
 * Modes 2–5 expect an `ActivityResult`, and every other mode expects a nullable `Uri`, so each
 * instance must be registered with a launcher of the matching kind. The folder path shares the
 * "save_dir" key in the "cts" preferences with `MenuClickHandler`.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService

class MainActivityCallbacks(val activity: MainActivity, val mode: Int) :
    L.o_2, F0.i_2, ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        val host = activity
        when (mode) {
            // A result code of -1 is `RESULT_OK`. Acceptance opens accessibility settings;
            // anything else makes a running accessibility service disable itself and shows a short
            // toast.
            2 -> {
                val item = result as ActivityResult
                if (item.resultCode == -1) {
                    host.openSettings(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                } else {
                    val instance = ScreenshotAccessibilityService.getInstance()
                    if (instance != null) {
                        instance.disableSelf()
                        Toast.makeText(host, 2131755142, 0).show()
                    }
                }
            }
            // Only the not-accepted path acts here: the service is switched off if it is running.
            3 -> {
                val item = result as ActivityResult
                if (item.resultCode != -1) {
                    val instance = ScreenshotAccessibilityService.getInstance()
                    if (instance != null) {
                        instance.disableSelf()
                        Toast.makeText(host, 2131755142, 0).show()
                    }
                }
            }
            // "a11y_text_asked" is recorded when the screen is accepted, or when it returns with
            // "declined" set to true. A plain cancel without that extra returns early and records
            // nothing.
            4 -> {
                val item = result as ActivityResult
                if (item.resultCode != -1) {
                    val intent = item.data
                    if (intent == null || !intent.getBooleanExtra("declined", false)) {
                        return
                    }
                }
                val sharedPreferences = host.getSharedPreferences("cts", 0)
                sharedPreferences.edit().putBoolean("a11y_text_asked", true).apply()
            }
            // Records the answer by the same rule as mode 4, but then always opens accessibility
            // settings.
            5 -> {
                val item = result as ActivityResult
                if (item.resultCode == -1) {
                    val sharedPreferences = host.getSharedPreferences("cts", 0)
                    sharedPreferences.edit().putBoolean("a11y_text_asked", true).apply()
                } else {
                    val intent = item.data
                    if (intent != null && intent.getBooleanExtra("declined", false)) {
                        val sharedPreferences = host.getSharedPreferences("cts", 0)
                        sharedPreferences.edit().putBoolean("a11y_text_asked", true).apply()
                    }
                }
                host.openSettings(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
            }
            else -> {
                // The picker returns null when cancelled.
                val uri = result as Uri?
                if (uri == null) return
                try {
                    // A persistable grant keeps the folder usable after restarts. If it is
                    // refused, a toast is shown and nothing is stored.
                    host.contentResolver.takePersistableUriPermission(uri, 3)
                } catch (e: SecurityException) {
                    Toast.makeText(host, 2131755289, 1).show()
                    return
                }
                val sharedPreferences = host.getSharedPreferences("cts", 0)
                // The old value is read before being overwritten so its grant can be released
                // afterwards.
                val savedDir = sharedPreferences.getString("save_dir", null as String?)
                val pickedDir = uri.toString()
                val sharedPreferences2 = host.getSharedPreferences("cts", 0)
                sharedPreferences2.edit().putString("save_dir", pickedDir).apply()
                // Release the previous folder once the new one is stored
                if (savedDir != null && !savedDir.equals(uri.toString())) {
                    runCatching {
                        host.contentResolver.releasePersistableUriPermission(
                            Uri.parse(
                                savedDir
                            ), 3
                        )
                    }
                }
                host.refreshSaveDir()
            }
        }
    }

    override fun b(value: Float): String {
        // Formats the float with `Z0.a_2.E` and places the result into a string resource.
        return activity.getString(2131755074, Z0.a_2.E(value))
    }

    override fun e(view: View, insets: L.f0_2): L.f0_2 {
        val impl = insets.a
        var bars = impl.f(647)
        var imeInsets = impl.f(8)
        // For example, with a bottom bar inset of 48 and a keyboard inset of 900, the bottom
        // padding is 900; with the keyboard closed (0), it is 48.
        var barsBottom = bars.d
        var ime = imeInsets.d
        // Keep the content above the system bars and the keyboard
        view.setPadding(bars.a, bars.b, bars.c, Math.max(barsBottom, ime))
        // The scroll task is posted, so it runs later on the UI thread rather than inside the
        // insets dispatch.
        if (ime > 0) {
            view.post(
                ActivityScrollTask(
                    activity,
                    view,
                    imeInsets,
                    0
                )
            )
        }
        // The incoming insets are returned unchanged.
        return insets
    }
}
