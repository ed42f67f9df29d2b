/*
 * Applies the field's text through MainActivity.setupQrColorPreview whenever the field loses focus, so
 * edits take effect even when the user leaves the field without pressing Done.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import eu.belnevik.circletoshare.MainActivity;


/** Applies the field's input when it loses focus. */
public final class HideKeyboardOnFocusLost implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final EditText editText;
    public final View preview;

    public HideKeyboardOnFocusLost(MainActivity activity, EditText editText, View view) {
        this.activity = activity;
        this.editText = editText;
        this.preview = view;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus does nothing; only losing focus applies the input.
        if (hasFocus) {
            return;
        }
        MainActivity.Companion.setupQrColorPreview(this.activity, this.editText, this.preview);
    }
}
