/*
 * Handles the editor action of a text field on the main screen. On Done or a plain Enter it checks
 * the text with ScrollshotUtils.saveQrColor. When that gives a non-null result, it applies the
 * input through MainActivity.setupQrColorPreview, clears focus and closes the soft keyboard. It returns
 * true for every event it handles itself, so the framework does no default action for them.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.R;


/** Keyboard "Done"/Enter: validate and apply now; invalid input shows a toast and keeps focus. */
public final class SubmitOnEditorAction implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final EditText editText;
    public final View preview;

    public SubmitOnEditorAction(MainActivity activity, EditText editText, View view) {
        this.activity = activity;
        this.editText = editText;
        this.preview = view;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // A key-up event is consumed without submitting, so a hardware Enter press is
        // handled once, on its down event.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }
        // Only IME action Done and IME_NULL (no action, as sent with a hardware Enter) submit; any
        // other action returns false so the framework handles it.
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL) {
            return false;
        }
        EditText editText = this.editText;
        MainActivity mainActivity = this.activity;
        // A null result counts as invalid input: a short toast appears and the field keeps its
        // focus and keyboard so the user can correct it.
        if (ScrollshotUtils.INSTANCE.saveQrColor(mainActivity, editText.getText().toString()) == null) {
            Toast.makeText(mainActivity, R.string.qr_color_invalid, Toast.LENGTH_SHORT).show();
            return true;
        }
        MainActivity.Companion.setupQrColorPreview(mainActivity, editText, this.preview);
        editText.clearFocus();
        mainActivity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        return true;
    }
}
