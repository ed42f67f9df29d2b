/*
 * Bundles several unrelated callbacks behind one no-argument invoke. The kind set at construction
 * selects which callback runs and how target is cast. A target of the wrong type for its kind
 * throws ClassCastException only when invoke runs.
 */
package app.ui;

import android.graphics.drawable.AnimatedImageDrawable;

import eu.belnevik.circletoshare.LicensesActivity;
import eu.belnevik.circletoshare.capture.ScrollCapture;

/** One no-argument callback per kind: opening a link, reading a raw resource, stopping an
 *  animation, reading a value, reporting full draw (which yields null) or querying the capture. */
public final class GestureListener implements h1.a_2 {
    public final int kind;
    public final Object target;

    public GestureListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        androidx.fragment.app.s_2 s2;
        switch (this.kind) {
            case 0:
                AboutDialogFragment aboutDialogFragment = (AboutDialogFragment) this.target;
                // When the fragment's x is null, no link is opened, but the same value is still
                // returned.
                e.h_2 h2Var = (s2 = aboutDialogFragment.x) == null ? null : s2.f;
                if (h2Var != null) {
                    ScrollshotUtils.openUrl(h2Var, 2131755377);
                }
                return Y0.i_2.a;
            case 1:
                int i = LicensesActivity.NONE;
                return ((LicensesActivity) this.target).readRawText(2131689480);
            case 2:
                ((AnimatedImageDrawable) this.target).stop();
                return Y0.i_2.a;
            case 3:
                // Kinds 3 and 4 behave identically, both returning field a of the V0.b target.
                return ((V0.b) this.target).a;
            case 4:
                return ((V0.b) this.target).a;
            case 5:
                ((e.h_2) this.target).reportFullyDrawn();
                return null;
            // Every kind from 6 up, and any negative kind, reads ScrollCapture.handlesEnabled.
            default:
                return ScrollCapture.handlesEnabled((ScrollCapture) this.target);
        }
    }
}
