/*
 * Bundles several unrelated callbacks behind one no-argument invoke. The kind set at construction
 * selects which callback runs and how target is cast. A target of the wrong type for its kind
 * throws ClassCastException only when invoke runs.
 */
package app.ui;

import android.graphics.drawable.AnimatedImageDrawable;

import eu.belnevik.circletoshare.LicensesActivity;
import eu.belnevik.circletoshare.R;

/** One no-argument callback per kind: opening a link, reading a raw resource, stopping an
 *  animation or reporting full draw (which yields null). */
public final class GestureListener implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final Object target;

    public GestureListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                AboutDialogFragment aboutDialogFragment = (AboutDialogFragment) this.target;
                // When the fragment has no activity, no link is opened, but the same value is still
                // returned.
                android.app.Activity activity = aboutDialogFragment.getActivity();
                if (activity != null) {
                    ScrollshotUtils.INSTANCE.openUrl(activity, R.string.issues_url);
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                return ((LicensesActivity) this.target).readRawText(R.raw.license_gpl);
            case 2:
                ((AnimatedImageDrawable) this.target).stop();
                return kotlin.Unit.INSTANCE;
            default:
                ((android.app.Activity) this.target).reportFullyDrawn();
                return null;
        }
    }
}
