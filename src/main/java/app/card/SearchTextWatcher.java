/*
 * Feeds every edit of the search field into the activity: after each change the text becomes
 * searchQuery and the settings UI is refreshed. The before and during callbacks stay empty, so
 * only settled text is used.
 */
package app.card;

import android.text.Editable;
import android.text.TextWatcher;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final ScrollshotSettingsActivity activity;

    public SearchTextWatcher(ScrollshotSettingsActivity scrollshotSettingsActivity) {
        this.activity = scrollshotSettingsActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String query;
        ScrollshotSettingsActivity scrollshotSettingsActivity = this.activity;
        // A null Editable is stored as an empty query rather than as null.
        if (editable == null || (query = editable.toString()) == null) {
            query = "";
        }
        scrollshotSettingsActivity.searchQuery = query;
        this.activity.updateSettingsUi();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
