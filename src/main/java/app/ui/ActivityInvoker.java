/*
 * Defers reading a raw text resource until invoke runs, so LicensesActivity can pass the read
 * around as a callback object. The resource id is held as a boxed Integer and given to readRawText
 * exactly as stored.
 */
package app.ui;

import eu.belnevik.circletoshare.LicensesActivity;

/** Reads the raw text resource [value] through [activity]; both kinds do the same. */
public final class ActivityInvoker implements kotlin.jvm.functions.Function0<CharSequence> {
    public final int kind;
    public final LicensesActivity activity;
    public final Integer value;

    public ActivityInvoker(LicensesActivity licensesActivity, Integer num, int kind) {
        this.kind = kind;
        this.activity = licensesActivity;
        this.value = num;
    }

    @Override
    public final CharSequence invoke() {
        int kind = this.kind;
        LicensesActivity activity = this.activity;
        Integer value = this.value;
        switch (kind) {
            case 0:
                return activity.readRawText(value);
            default:
                return activity.readRawText(value);
        }
    }
}
