/*
 * Writes a switch's boolean state to the "cts" preferences: mode 0 stores the handles setting and
 * any other mode the snap setting. With a package name, the key is built by D.d_2.f from
 * "scrollshot_app.", the package and a suffix; with none, the global key is used. apply() saves
 * asynchronously, so the listener returns at once.
 */
package app.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ScrollshotSettingsActivity activity;
    public final String packageName;

    /**
     * packageName may be null, which selects the global keys.
     */
    public PrefToggleListener(ScrollshotSettingsActivity activity, String packageName, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (this.mode) {
            case 0:
                h1.f.e(compoundButton, "<unused var>");
                Context context = this.activity;
                h1.f.e(context, "context");
                SharedPreferences.Editor edit = context.getSharedPreferences("cts", 0).edit();
                String handlesApp = this.packageName;
                String handlesKey;
                // Without a package the global setting is written
                if (handlesApp == null || (handlesKey = D.d_2.f("scrollshot_app.", handlesApp, ".handles")) == null) {
                    handlesKey = "capture_more_handles";
                }
                edit.putBoolean(handlesKey, checked).apply();
                break;
            default:
                h1.f.e(compoundButton, "<unused var>");
                Context context2 = this.activity;
                h1.f.e(context2, "context");
                SharedPreferences.Editor edit2 = context2.getSharedPreferences("cts", 0).edit();
                String snapApp = this.packageName;
                String snapKey;
                // Same fallback as the handles branch, using the snap keys.
                if (snapApp == null || (snapKey = D.d_2.f("scrollshot_app.", snapApp, ".snap")) == null) {
                    snapKey = "snap_to_content";
                }
                edit2.putBoolean(snapKey, checked).apply();
        }
    }
}
