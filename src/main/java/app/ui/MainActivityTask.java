/*
 * Wraps one of two no-argument calls on the main activity so it can be passed around as a callback
 * object, with the kind fixed at construction selecting which call runs.
 */
package app.ui;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import java.util.List;

/** Kind 0 reports whether the accessibility service is ready; any other kind runs
 *  [MainActivity.refreshState]. */
public final class MainActivityTask implements h1.a_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                List list = MainActivity.ITEMS;
                // Yields true only when whyNotReady returns null; any non-null reason gives false.
                return ScreenshotAccessibilityService.Companion.whyNotReady(mainActivity) == null;
            default:
                // Any kind other than 0 refreshes the activity, not only 1.
                MainActivity.refreshState(mainActivity);
                return Y0.i_2.a;
        }
    }
}
