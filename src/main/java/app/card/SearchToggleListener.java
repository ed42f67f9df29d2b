/*
 * Opens or closes the app list each time its view is clicked, flipping appsOpen and then redrawing
 * the settings UI.
 */
package app.card;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

public final class SearchToggleListener implements View.OnClickListener {
    public final ScrollshotSettingsActivity activity;
    public final EditText searchField;

    public SearchToggleListener(ScrollshotSettingsActivity activity, EditText editText) {
        this.activity = activity;
        this.searchField = editText;
    }

    @Override
    public final void onClick(View view) {
        boolean open = !this.activity.appsOpen;
        this.activity.appsOpen = open;
        // Installed apps are loaded only on the first open, while allItems is still null; later
        // toggles reuse them.
        if (open && this.activity.allItems == null) {
            this.activity.loadInstalledApps();
        }
        // On closing, focus leaves the field and the soft keyboard tied to its window is hidden.
        if (!this.activity.appsOpen) {
            this.searchField.clearFocus();
            this.activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        }
        this.activity.updateSettingsUi();
    }
}
