/*
 * Focus listener for a text field inside a RecyclerView. When the field gains focus, it posts a
 * DispatchRunnable task built from the list, the value 2 and the field. The task therefore runs later on the
 * list's message queue rather than during the focus change.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

/** When the field gains focus, posts a task on the list that is handed the field. */
public final class ScrollToFocusListener implements View.OnFocusChangeListener {
    public final RecyclerView list;
    public final EditText input;

    public ScrollToFocusListener(RecyclerView recyclerView, EditText editText) {
        this.list = recyclerView;
        this.input = editText;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Losing focus posts nothing.
        if (hasFocus) {
            this.list.post(new app.dispatch.DispatchRunnable(this.list, 2, this.input));
        }
    }
}
