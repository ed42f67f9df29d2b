/*
 * Answers a launcher's create-shortcut request by returning an intent that carries the capture
 * trigger intent, a localized name and an icon, then closes without showing anything.
 */
package eu.belnevik.circletoshare.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ui.LocaleContextWrapper
import eu.belnevik.circletoshare.R

/**
 * Hands the launcher a shortcut that launches [CaptureTriggerActivity], then finishes.
 */
class CaptureShortcutActivity : Activity() {
    override fun attachBaseContext(base: Context) {
        // Wrapping the base context makes getString below resolve the shortcut name through
        // LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, CaptureTriggerActivity.intent(this))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.widget_capture_title))
                .putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_widget_capture),
                ),
        )
        // Finishing inside onCreate means the activity never draws; the launcher only reads the
        // result set above.
        finish()
    }
}
