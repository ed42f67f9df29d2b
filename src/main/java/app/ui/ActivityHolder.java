/*
 * Carries the main activity in a single final field set at construction.
 */
package app.ui;

import eu.belnevik.circletoshare.MainActivity;

/** Holds a reference to the main activity. */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
