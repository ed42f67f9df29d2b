/*
 * Handles the three buttons of the disclosure screen, chosen by the action code passed in.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import eu.belnevik.circletoshare.DisclosureActivity
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService

class DisclosureClickListener(
    private val activity: DisclosureActivity,
    private val action: Int
) : View.OnClickListener {
    /**
     * 0 opens the statement URL and 1 cancels with a "declined" extra. Any other value stores both
     * consent flags, asks the service instance, if one is running, to reapply its bubble state,
     * and returns RESULT_OK.
     */
    override fun onClick(view: View) = when (action) {
        0 -> ScrollshotUtils.openUrl(activity, R.string.disclosure_accessibility_statement_url)
        1 -> {
            activity.setResult(Activity.RESULT_CANCELED, Intent().putExtra("declined", true))
            activity.finish()
        }
        else -> {
            activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("a11y_consent", true).apply()
            activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putBoolean("a11y_text_consent", true).apply()
            ScreenshotAccessibilityService.instance?.applyBubbleState()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
