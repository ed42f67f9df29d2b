/*
 * Text watcher for the search box of ScrollshotSettingsActivity.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

/** Filter handler: stores the query and refreshes the list after every edit. */
public final class SearchTextWatcher implements TextWatcher {
    public final ScrollshotSettingsActivity activity;

    public SearchTextWatcher(ScrollshotSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String query;
        // A null Editable, or a null string from it, becomes the empty query, so this never sets
        // the activity's query to null.
        if (editable == null || (query = editable.toString()) == null) {
            query = "";
        }
        // The query is written before refreshList so the refresh sees the new text.
        this.activity.query = query;
        this.activity.refreshList();
    }

    /**
     * Only the finished text matters, so the before and during callbacks are left empty.
     */
    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
