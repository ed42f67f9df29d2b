package app.card;

import android.widget.Toast;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.R;

import java.util.function.Consumer;

/** Callback for the quick settings tile add request: toasts when the tile
 * was already added or when the request failed.
 */
public final class TileRequestCallback implements Consumer {
  public final MainActivity activity;

  public TileRequestCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void accept(Object obj) {
    // A null result counts as an unknown code and gets the error toast.
    Integer requestResult = (Integer) obj;
    MainActivity activity = this.activity;
    if (requestResult == null || requestResult.intValue() != 1) {
      // 2 (added) and 0 (not added) need no feedback; anything else is an error.
      if ((requestResult == null || requestResult.intValue() != 2)
          && (requestResult == null || requestResult.intValue() != 0)) {
        // Every code other than 0, 1 and 2 shows the not-running message.
        Toast.makeText(activity, R.string.service_not_running, Toast.LENGTH_LONG).show();
      }
    } else {
      // The tile is already added.
      Toast.makeText(activity, R.string.a11y_on_qs_add_qs, Toast.LENGTH_SHORT).show();
    }
  }
}
