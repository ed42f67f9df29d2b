/*
 * Content observer that makes the main activity recompute its status on every change notification,
 * delivered on the handler passed in. It passes nothing from the notification on, and it ignores
 * the selfChange flag.
 */
package app.card;

import android.database.ContentObserver;
import android.os.Handler;

import eu.belnevik.circletoshare.MainActivity;

import java.util.List;

/**
 * Refreshes the main screen's status whenever the observed content changes.
 */
public final class ActivityContentObserver extends ContentObserver {
    public final MainActivity activity;

    public ActivityContentObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        List list = MainActivity.watchedSettings;
        activity.refreshStatus();
    }
}
