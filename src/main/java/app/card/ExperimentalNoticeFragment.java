/*
 * Builds a warning dialog for an experimental feature from the "feature" argument and turns
 * annotated ranges of its message into tappable links. H() fills a styled template, then wraps
 * each matching "link" annotation in a LinkSpan whose callback sends a bug report or opens the
 * issues page. y() then gives the dialog's message view a LinkMovementMethod, so those spans
 * receive taps.
 */
package app.card;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Build;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import eu.belnevik.circletoshare.R;
import kotlin.jvm.internal.Intrinsics;

/** Dialog that warns the user that a feature is experimental, listing its known limitations. */
public final class ExperimentalNoticeFragment extends e.C_2 {

  @Override
  public final Dialog H() {
    Bundle args = this.k_3;
    // A missing arguments bundle, or a null "feature" value, makes building the dialog throw.
    if (args == null) {
      throw new IllegalStateException(
          "Fragment " + this + " does not have any arguments.");
    }
    String featureName = args.getString("feature");
    Intrinsics.checkNotNull(featureName);
    // Rejects an unknown feature name.
    Feature.valueOf(featureName);

    // Every accepted feature uses the same limitation text, which also becomes the arg of the bug
    // report link.
    String limitations = k().getString(R.string.experimental_limitation_capture);

    Context context = C();
    t0.b builder = new t0.b(context);
    e.b params = (e.b) builder.g;
    params.d = params.a.getText(2131755130);
    // getText keeps the template's styling and Annotation spans, which expandTemplate carries into
    // its result; getString would drop them.
    CharSequence mainMessage = k().getText(R.string.experimental_notice);
    String bugReportAction = k().getString(R.string.bug_report_action);
    String issuesUrl = k().getString(R.string.project_issues_url);
    String strippedIssuesUrl = n1.k_2.y(issuesUrl, "https://");
    // The four values fill the template's ^1 to ^4 placeholders in this order.
    CharSequence message = TextUtils.expandTemplate(mainMessage,
        limitations,
        Build.VERSION.RELEASE,
        bugReportAction,
        strippedIssuesUrl);

    SpannableString result = new SpannableString(message);
    Annotation[] array = result.getSpans(
        0, result.length(), Annotation.class);

    for (Annotation annotation : array) {
      if (Intrinsics.areEqual(annotation.getKey(), "link")) {
        // Annotations keyed "link" whose value is neither "email" nor "issues", and annotations
        // with other keys, are left without a LinkSpan.
        g1.a_2 listener =
            Intrinsics.areEqual(annotation.getValue(), "email")
            ? new BugReportTask(this, limitations, 0)
            : Intrinsics.areEqual(annotation.getValue(), "issues")
            ? new DeferredTask(0, this) : null;

        if (listener != null) {
          int start = result.getSpanStart(annotation);
          int end = result.getSpanEnd(annotation);
          result.setSpan(new LinkSpan(listener), start, end,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }

    params.f = result;
    params.g = params.a.getText(2131755129);

    return builder.a();
  }

  @Override
  public final void y() {
    super.y();
    Dialog dialog = this.h0_3;
    if (dialog != null) {
      TextView messageView = dialog.findViewById(android.R.id.message);
      if (messageView != null) {
        // Without a movement method the TextView ignores taps on ClickableSpans.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
  }
}
