/*
 * Manages at most one mode-change listener on the system AudioManager. register creates and stores
 * an AudioModeListener, and unregister removes it and clears the field. That stored listener is
 * the shared state that makes register idempotent and lets unregister find what to remove. Both
 * calls do nothing below API 31, where addOnModeChangedListener does not exist.
 */
package app.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/** Watches the audio mode and runs [callback] whenever it becomes [AudioManager.MODE_RINGTONE]. */
public final class AudioModeMonitor {
    public AudioModeListener listener;
    public final Context context;
    public final h1.a_2 callback;

    public AudioModeMonitor(Context context, h1.a_2 callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Starts listening on the main executor; no-op below API 31 or when already registered. */
    public final void register() {
        if (Build.VERSION.SDK_INT < 31 || this.listener != null) {
            return;
        }
        AudioModeListener audioModeListener = new AudioModeListener(this);
        // Stored before adding, so a second register call sees it and returns early.
        this.listener = audioModeListener;
        Context context = this.context;
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        audioManager.addOnModeChangedListener(context.getMainExecutor(), audioModeListener);
    }

    public final void unregister() {
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        AudioModeListener listener = this.listener;
        if (listener == null) {
            listener = null;
        }
        if (listener != null) {
            // Clearing the field lets a later register attach a fresh listener; a second
            // unregister call then finds null and removes nothing.
            this.listener = null;
            this.context.getSystemService(AudioManager.class).removeOnModeChangedListener(listener);
        }
    }
}
