/*
 * Turns a result code delivered as an Integer into toast feedback on the main activity; the value
 * must be an Integer or null, or the cast throws.
 */
package app.ui;

import android.widget.Toast;

import eu.belnevik.circletoshare.MainActivity;

import java.util.List;

/** Shows a toast for a result code: 1 gets a short message, anything but 0 or 2 a long one. */
public final class ResultToastConsumer implements java.util.function.Consumer {
    public final MainActivity activity;

    public ResultToastConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        Integer result = (Integer) obj;
        List list = MainActivity.ITEMS;
        MainActivity mainActivity = this.activity;
        if (result != null && result.intValue() == 1) {
            Toast.makeText(mainActivity, 2131755364, 0).show();
            return;
        }
        // Codes 0 and 2 end silently. Any other value falls through to the long toast, for example
        // null or 3: null skips both checks.
        if ((result != null && result.intValue() == 2) || (result != null && result.intValue() == 0)) {
            return;
        }
        Toast.makeText(mainActivity, 2131755363, 1).show();
    }
}
