/*
 * Callback that stores an integer slider value in the private "cts" preferences. Step 0 writes
 * capture_more_step, and any other step value writes capture_more_step_sideways. Both branches
 * return Y0.g.a.
 */
package app.card;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

import kotlin.jvm.internal.Intrinsics;

/** Persists the slider value to [ScrollshotSettingsActivity]'s preferences. */
public final class StepPrefWriter implements g1.l_2 {
    public final ScrollshotSettingsActivity activity;
    public final int step;

    public StepPrefWriter(ScrollshotSettingsActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final Object c(Object obj) {
        Y0.g result = Y0.g.a;
        int which = this.step;
        ScrollshotSettingsActivity activity = this.activity;
        // The argument must be an Integer: another type fails the cast, and null fails unboxing.
        int intValue = (Integer) obj;
        // Example: step 1 with value 65 writes capture_more_step_sideways = 65. The value is
        // stored as given, and ScrollshotUtil.getStepPref rounds and bounds it only when reading.
        switch (which) {
            case 0: {
                int initialCount = ScrollshotSettingsActivity.INITIAL_COUNT;
                Intrinsics.checkNotNullParameter(activity, "context");
                activity.getSharedPreferences("cts", 0).edit().putInt("capture_more_step", intValue).apply();
                break;
            }
            default: {
                int initialCount = ScrollshotSettingsActivity.INITIAL_COUNT;
                Intrinsics.checkNotNullParameter(activity, "context");
                activity.getSharedPreferences("cts", 0).edit().putInt("capture_more_step_sideways", intValue).apply();
                break;
            }
        }
        return result;
    }
}
