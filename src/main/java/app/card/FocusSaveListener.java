package app.card;

import android.view.View;
import android.widget.EditText;

import eu.belnevik.circletoshare.MainActivity;

/** Focus listener for the QR color field: reloads the field when it loses focus. */
public final class FocusSaveListener implements View.OnFocusChangeListener {
  public final MainActivity activity;
  public final EditText editText;
  public final View container;

  public FocusSaveListener(MainActivity activity, EditText editText, View container) {
    this.activity = activity;
    this.editText = editText;
    this.container = container;
  }

  @Override
  public final void onFocusChange(View v, boolean hasFocus) {
    // Gaining focus does nothing; any loss of focus reloads the field, including the clearFocus
    // after a successful save.
    if (!hasFocus) {
      MainActivity.loadQrColorInto(this.activity, this.editText, this.container);
    }
  }
}
