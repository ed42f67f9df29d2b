/*
 * Zero-argument function whose kind picks one of five actions over two untyped arguments. Each
 * branch casts the arguments to the types it needs, so a kind paired with the wrong arguments
 * throws ClassCastException only when invoked.
 */
package app.ui

import android.net.Uri
import android.os.Build
import app.crop.CropView2
import app.licenses.LicenseGroup
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.assist.AssistSession
import eu.belnevik.circletoshare.capture.OverlayPresenter
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService

class SwitchAction(
    val arg1: Any,
    val kind: Int,
    val arg2: Any,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (kind) {
            0 -> run {
                val fragment = arg1 as AboutDialogFragment
                // When this lookup is null no mail is sent, but the branch still returns Unit.
                val host = fragment.activity
                if (host != null) {
                    val ctx = fragment.requireContext()
                    ScrollshotUtils.sendFeedbackEmail(host, fragment.resources.getString(
                        R.string.feedback_body,
                        arg2 as String,
                        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT.toString(),
                        "${Build.MANUFACTURER} ${Build.MODEL}")
                    )
                }
                Unit
            }
            // The list elements must be Int indices into the license group. Each index becomes
            // normalized license text, and the texts are joined with an asterisk divider.
            1 -> (arg1 as List<*>).joinToString(
                "\n\n* * *\n\n",
                transform = SwitchFunction(0, arg2 as LicenseGroup) as (Any?) -> CharSequence
            )
            2 -> AssistSession.handleUri(arg1 as AssistSession, arg2 as Uri)
            3 -> OverlayPresenter.isCurrentOverlay(arg1 as ScreenshotAccessibilityService, arg2 as CropView2)
            else -> (arg1 as Regex).find(arg2 as String, 0)
        }
    }
}
