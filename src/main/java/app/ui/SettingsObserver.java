/*
 * Forwards content change notifications to MainActivity.refreshSetup. The handler given to
 * the constructor decides which thread onChange runs on.
 */
package app.ui;

import android.database.ContentObserver;
import android.os.Handler;

import eu.belnevik.circletoshare.MainActivity;

/** Lets the activity re-read its state whenever the observed content changes. */
public final class SettingsObserver extends ContentObserver {
    public final MainActivity activity;

    public SettingsObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        this.activity.refreshSetup();
    }
}
