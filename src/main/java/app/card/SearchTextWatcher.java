package app.card;

import android.text.Editable;
import android.text.TextWatcher;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

/**
 * Stores the search text on the activity and refreshes the settings UI after every edit.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final ScrollshotSettingsActivity activity;

    public SearchTextWatcher(ScrollshotSettingsActivity scrollshotSettingsActivity) {
        this.activity = scrollshotSettingsActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String obj;
        ScrollshotSettingsActivity scrollshotSettingsActivity = this.activity;
        // A null Editable becomes an empty query, so searchQuery is never null.
        if (editable == null || (obj = editable.toString()) == null) {
            obj = "";
        }
        scrollshotSettingsActivity.searchQuery = obj;
        this.activity.updateSettingsUi();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
