/*
 * Returns a dialog whose body is a styled string resource. Its placeholders are filled in, and its
 * annotated ranges become tappable links.
 */
package app.ui

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import eu.belnevik.circletoshare.R

/**
 * Info dialog for project about
 */
class AboutDialogFragment : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing feature argument throws here, and a name not in AboutFeature throws on the
        // next line.
        val feature = requireArguments().getString("feature")!!
        AboutFeature.valueOf(feature)
        val contact = this.resources.getString(R.string.contact_address)
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.about_title)

        val source = this.resources.getText(R.string.about_body_html)
        val spannableStr = SpannableString(
            TextUtils.expandTemplate(
            source,
            contact,
            Build.VERSION.RELEASE,
            this.resources.getString(R.string.app_name),
            this.resources.getString(R.string.repo_url).removePrefix("https://")
        ))

        val type = Annotation::class.java
        val spans = spannableStr.getSpans(0, spannableStr.length, type)

        for (i in spans.indices) {
            val span = spans[i] as Annotation

            // Only link annotations are handled: email sends a feedback mail, issues runs a
            // deferred action, and any other value is skipped.
            if (span.key == "link") {
                val clickListener: () -> Any? = when (span.value) {
                    "email" -> SwitchAction(this, 0, contact)
                    "issues" -> GestureListener(0, this)
                    else -> continue
                }

                spannableStr.setSpan(LinkSpan(clickListener),
                    spannableStr.getSpanStart(span),
                    spannableStr.getSpanEnd(span),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        builder.setMessage(spannableStr)
        builder.setPositiveButton(R.string.about_ok, null)

        return builder.create()
    }


    override fun onStart() {
        super.onStart()
        
        // Clickable spans react to taps only once the message view uses LinkMovementMethod.
        this.dialog?.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }
}
