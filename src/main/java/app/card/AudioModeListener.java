package app.card;

import android.media.AudioManager;

/**
 * Runs the monitor's callback when the audio mode turns to ringtone.
 */
public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public final AudioModeMonitor monitor;

    public AudioModeListener(AudioModeMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onModeChanged(int mode) {
        AudioModeMonitor monitor = this.monitor;
        // Every other mode is ignored. The callback runs on the executor given at registration.
        if (mode == 1) {
            monitor.callback.a();
        }
    }
}
