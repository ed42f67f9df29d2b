/*
 * Immutable holder that carries a single main-activity reference.
 */
package app.card;

import eu.belnevik.circletoshare.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
