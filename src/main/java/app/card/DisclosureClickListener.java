/*
 * Handles the disclosure screen's buttons by action: 0 opens a URL, 1 cancels, and any other value
 * records accessibility consent and finishes with RESULT_OK, so the launcher learns the choice
 * from the result code.
 */
package app.card;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import eu.belnevik.circletoshare.DisclosureActivity;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import ui.UiHelper;

/** Click listeners for the disclosure screen buttons. */
public final class DisclosureClickListener implements View.OnClickListener {
  public final int action;
  public final DisclosureActivity activity;

  public DisclosureClickListener(DisclosureActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    var activity = this.activity;
    switch (this.action) {
      case 0 -> UiHelper.openUrl(activity, 2131755337);
      case 1 -> {
        // Cancel leaves a11y_consent unset, so the main menu keeps routing the user through this
        // screen.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
      }
      default -> {
        // Consent is stored first; the service refresh is skipped when no instance is running, and
        // only then does the activity finish.
        activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
            .putBoolean("a11y_consent", true).apply();
        ScreenshotAccessibilityService service =
            ScreenshotAccessibilityService.Companion.getInstance();
        if (service != null) {
          service.applyBubbleState();
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      }
    }
  }
}
