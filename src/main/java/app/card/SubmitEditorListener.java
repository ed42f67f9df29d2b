package app.card;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.R;

/** Listener for the QR color field: on the IME's Done action or the Enter key it validates and
 * saves the typed color; on success it reloads the field and dismisses the keyboard, on a bad
 * value it shows a toast. Key-up events are consumed.
 */
public final class SubmitEditorListener implements TextView.OnEditorActionListener {
  public final MainActivity activity;
  public final EditText editText;
  public final View container;

  public SubmitEditorListener(MainActivity activity, EditText editText, View container) {
    this.activity = activity;
    this.editText = editText;
    this.container = container;
  }

  @Override
  public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
    MainActivity activity = this.activity;
    var editText = this.editText;
    var container = this.container;
    // A hardware Enter sends both down and up; only the non-up event saves, so a key press saves
    // once, while the up event is still consumed.
    if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
      // IME_NULL is the action id that comes with an Enter key event.
      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
        String newValue = editText.getText().toString();
        // A null from saveQrColor means the value is invalid; the typed text stays in the field
        // for correction.
        if (ScrollshotUtil.saveQrColor(activity, newValue) == null) {
          Toast.makeText(activity, R.string.scrollshot_qr_color_invalid, Toast.LENGTH_SHORT).show();
        } else {
          MainActivity.loadQrColorInto(activity, editText, container);
          editText.clearFocus();
          activity.getSystemService(InputMethodManager.class)
              .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // Consumed whether or not the value was valid.
        return true;
      }

      return false;
    } else {
      return true;
    }
  }
}
