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
        String str;
        // A null Editable, or a null string from it, becomes the empty query, so this never sets
        // the activity's query to null.
        if (editable == null || (str = editable.toString()) == null) {
            str = "";
        }
        // The query is written before refreshList so the refresh sees the new text.
        this.activity.query = str;
        this.activity.refreshList();
    }

    /**
     * Only the finished text matters, so the before and during callbacks are left empty.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
