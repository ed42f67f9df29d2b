/*
 * Listens for audio-mode changes on API 31 and later, and calls the callback through
 * AudioModeListener when the mode becomes ringtone. Events arrive on the context's main executor,
 * so the callback runs on the main thread. register and unregister do nothing on older releases.
 * Calling register again while a listener is held does nothing. unregister clears the field before
 * removing the listener, so calling it twice is harmless.
 */
package app.card;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.concurrent.Executor;

/** Watches the audio mode and runs [callback] when it turns to ringtone. */
public final class AudioModeMonitor {
    public final Context context;
    public final g1.a_2 callback;
    /**
     * Non-null exactly while a listener is registered, and register checks it so that it never
     * adds a second one.
     */
    public AudioModeListener listener;

    public AudioModeMonitor(Context context, g1.a_2 callback) {
        this.context = context;
        this.callback = callback;
    }

    public final void register() {
        if (Build.VERSION.SDK_INT < 31 || listener != null) {
            return;
        }
        AudioModeListener listener = new AudioModeListener(this);
        this.listener = listener;
        Context context = this.context;
        AudioManager audio = (AudioManager) context.getSystemService(AudioManager.class);
        Executor executor = context.getMainExecutor();
        audio.addOnModeChangedListener(executor, listener);
    }

    public final void unregister() {
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        AudioModeListener current = this.listener;
        if (current != null) {
            this.listener = null;
            Context context = this.context;
            AudioManager audio = (AudioManager) context.getSystemService(AudioManager.class);
            AudioModeListener forwarder = current;
            audio.removeOnModeChangedListener(forwarder);
        }
    }

}
