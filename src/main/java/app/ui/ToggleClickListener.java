/*
 * Click handler for one expandable text section on the licences screen. It passes the section's
 * views, callback, activity and text on to LicensesActivity.applyExpandedState together with the
 * new state.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import eu.belnevik.circletoshare.LicensesActivity;

/** Flips [view]'s expanded state: expands it when hidden, collapses it otherwise. */
public final class ToggleClickListener implements View.OnClickListener {
    public final TextView view;
    public final h1.a_2 action;
    public final View anchor;
    public final View anchorSecond;
    public final LicensesActivity activity;
    public final String text;

    public ToggleClickListener(TextView view, h1.a_2 action, View anchor,
                               View anchorSecond, LicensesActivity licensesActivity, String text) {
        this.view = view;
        this.action = action;
        this.anchor = anchor;
        this.anchorSecond = anchorSecond;
        this.activity = licensesActivity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        int i = LicensesActivity.NONE;
        TextView body = this.view;
        // Visibility 0 is View.VISIBLE, so the flag is true when the view is INVISIBLE or GONE. A
        // hidden section therefore asks to expand, and a visible one asks to collapse.
        boolean expand = body.getVisibility() != 0;
        LicensesActivity.applyExpandedState(body, this.action, this.anchor, this.anchorSecond, this.activity, this.text, expand);
    }
}
