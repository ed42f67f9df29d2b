/*
 * Defers reading a raw text resource until invoke runs, so LicensesActivity can pass the read
 * around as a callback object. The resource id is held as a boxed Integer and given to readRawText
 * exactly as stored.
 */
package app.ui;

import eu.belnevik.circletoshare.LicensesActivity;

/** Reads the raw text resource [value] through [activity]; both kinds do the same. */
public final class ActivityInvoker implements h1.a_2 {
    public final int kind;
    public final LicensesActivity activity;
    public final Integer value;

    public ActivityInvoker(LicensesActivity licensesActivity, Integer num, int kind) {
        this.kind = kind;
        this.activity = licensesActivity;
        this.value = num;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        LicensesActivity activity = this.activity;
        Integer value = this.value;
        switch (kind) {
            case 0:
                int i = LicensesActivity.NONE;
                return activity.readRawText(value);
            default:
                int i2 = LicensesActivity.NONE;
                return activity.readRawText(value);
        }
    }
}
