/*
 * Click handler for LicensesActivity controls; the kind set at construction picks the action.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import eu.belnevik.circletoshare.LicensesActivity;
import eu.belnevik.circletoshare.R;

/** Kind 0 finishes [activity]; any other kind opens a link through [ScrollshotUtils.openUrl]. */
public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final LicensesActivity activity;

    public ActivityClickListener(LicensesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Finishing closes the licences screen and returns to the one below it.
                activity.finish();
                return;
            // Any kind other than 0 opens the link, so only 0 closes the screen.
            default:
                ScrollshotUtils.INSTANCE.openUrl(activity, R.string.licenses_url_google);
                return;
        }
    }
}
