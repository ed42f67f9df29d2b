/*
 * Saves a value handed in through bindSlider to the "cts" preferences: mode 0 stores the capture
 * step and any other mode the sideways step. With a package, the per-app key built by D.d_2.f is
 * used; otherwise the global key is used. apply() writes asynchronously.
 */
package app.card;

import android.content.Context;
import android.content.SharedPreferences;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

public final class StepSaveAction implements g1.l_2 {
    public final int mode;
    public final ScrollshotSettingsActivity activity;
    public final String packageName;

    /**
     * packageName may be null, which selects the global keys; AppListAdapter always passes one.
     */
    public StepSaveAction(ScrollshotSettingsActivity scrollshotSettingsActivity, String packageName, int mode) {
        this.mode = mode;
        this.activity = scrollshotSettingsActivity;
        this.packageName = packageName;
    }



    /**
     * obj must be an Integer; every mode returns Y0.g.a.
     */
    @Override
    public final Object c(Object obj) {
        switch (this.mode) {
            case 0:
                int step = (Integer) obj;
                Context context = this.activity;
                h1.f.e(context, "context");
                SharedPreferences.Editor edit = context.getSharedPreferences("cts", 0).edit();
                String stepApp = this.packageName;
                String stepKey;
                // Without a package the global setting is written
                if (stepApp == null || (stepKey = D.d_2.f("scrollshot_app.", stepApp, ".step")) == null) {
                    stepKey = "capture_more_step";
                }
                edit.putInt(stepKey, step).apply();
                break;
            default:
                int sidewaysStep = (Integer) obj;
                Context context2 = this.activity;
                h1.f.e(context2, "context");
                SharedPreferences.Editor edit2 = context2.getSharedPreferences("cts", 0).edit();
                String sidewaysApp = this.packageName;
                String sidewaysKey;
                // Same fallback as the step branch, using the sideways keys.
                if (sidewaysApp == null || (sidewaysKey = D.d_2.f("scrollshot_app.", sidewaysApp, ".step_sideways")) == null) {
                    sidewaysKey = "capture_more_step_sideways";
                }
                edit2.putInt(sidewaysKey, sidewaysStep).apply();
        }
        return Y0.g.a;
    }
}
