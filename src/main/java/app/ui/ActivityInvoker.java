/*
 * Defers reading a raw text resource until invoke runs, so LicensesActivity can pass the read
 * around as a callback object. The resource id is held as a boxed Integer and given to readRawText
 * exactly as stored.
 */
package app.ui;

import eu.belnevik.circletoshare.LicensesActivity;

/** Reads the raw text resource [resId] through [activity]; both kinds do the same. */
public final class ActivityInvoker implements kotlin.jvm.functions.Function0<CharSequence> {
    public final int kind;
    public final LicensesActivity activity;
    public final Integer resId;

    public ActivityInvoker(LicensesActivity licensesActivity, Integer resId, int kind) {
        this.kind = kind;
        this.activity = licensesActivity;
        this.resId = resId;
    }

    @Override
    public final CharSequence invoke() {
        switch (kind) {
            case 0:
                return activity.readRawText(resId);
            default:
                return activity.readRawText(resId);
        }
    }
}
