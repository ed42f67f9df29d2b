package app.card;

import android.content.Context;
import android.content.SharedPreferences;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

/**
 * Saves a slider value as an int: mode 0 writes the vertical capture step, any other mode the
 * sideways step. Returns Y0.g.a.
 */
public final class StepSaveAction implements g1.l_2 {
    public final int mode;
    public final ScrollshotSettingsActivity activity;
    public final String packageName;

    public StepSaveAction(ScrollshotSettingsActivity scrollshotSettingsActivity, String str, int i) {
        this.mode = i;
        this.activity = scrollshotSettingsActivity;
        this.packageName = str;
    }



    @Override
    public final Object c(Object obj) {
        switch (this.mode) {
            case 0:
                // The value arrives boxed; a null would throw on unboxing.
                int intValue = (Integer) obj;
                Context context = this.activity;
                h1.f.e(context, "context");
                SharedPreferences.Editor edit = context.getSharedPreferences("cts", 0).edit();
                String str = this.packageName;
                String str2;
                // Without a package the global setting is written
                if (str == null || (str2 = D.d_2.f("scrollshot_app.", str, ".step")) == null) {
                    str2 = "capture_more_step";
                }
                // apply() writes to disk asynchronously, but the in-memory preferences change at
                // once.
                edit.putInt(str2, intValue).apply();
                break;
            default:
                int intValue2 = (Integer) obj;
                Context context2 = this.activity;
                h1.f.e(context2, "context");
                SharedPreferences.Editor edit2 = context2.getSharedPreferences("cts", 0).edit();
                String str3 = this.packageName;
                String str4;
                // The sideways step also falls back to its global key when packageName is null.
                if (str3 == null || (str4 = D.d_2.f("scrollshot_app.", str3, ".step_sideways")) == null) {
                    str4 = "capture_more_step_sideways";
                }
                edit2.putInt(str4, intValue2).apply();
        }
        return Y0.g.a;
    }
}
