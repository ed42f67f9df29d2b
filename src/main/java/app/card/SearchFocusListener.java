/*
 * When the search field gains focus, posts a DispatchRunnable with the list, 2 and the field onto
 * the list's message queue, so it runs after the current focus change finishes; losing focus does
 * nothing.
 */
package app.card;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.DispatchRunnable;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

public final class SearchFocusListener implements View.OnFocusChangeListener {
    public final RecyclerView list;
    public final EditText searchField;

    public SearchFocusListener(RecyclerView recyclerView, EditText editText) {
        this.list = recyclerView;
        this.searchField = editText;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.list.post(new DispatchRunnable(this.list, 2, this.searchField));
        }
    }
}
