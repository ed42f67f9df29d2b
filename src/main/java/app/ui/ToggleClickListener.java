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

    public ToggleClickListener(TextView aView, h1.a_2 aToggle, View anchor,
                               View aTitle, LicensesActivity licensesActivity, String aBullet) {
        this.view = aView;
        this.action = aToggle;
        this.anchor = anchor;
        this.anchorSecond = aTitle;
        this.activity = licensesActivity;
        this.text = aBullet;
    }

    @Override
    public final void onClick(View view) {
        int i = LicensesActivity.NONE;
        TextView view2 = this.view;
        // Visibility 0 is View.VISIBLE, so the flag is true when the view is INVISIBLE or GONE. A
        // hidden section therefore asks to expand, and a visible one asks to collapse.
        boolean z = view2.getVisibility() != 0;
        LicensesActivity.applyExpandedState(view2, this.action, this.anchor, this.anchorSecond, this.activity, this.text, z);
    }
}
