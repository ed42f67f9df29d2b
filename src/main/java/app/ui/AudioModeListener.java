/*
 * Mode-change listener created by AudioModeMonitor; it keeps its owner so it can reach the owner's
 * callback.
 */
package app.ui;

import android.media.AudioManager;

/** Runs the owner's callback when the audio mode switches to ringtone (mode 1). */
public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public final AudioModeMonitor owner;

    public AudioModeListener(AudioModeMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onModeChanged(int mode) {
        // Changes to any other mode do not run the callback.
        if (mode == 1) {
            this.owner.callback.invoke();
        }
    }
}
