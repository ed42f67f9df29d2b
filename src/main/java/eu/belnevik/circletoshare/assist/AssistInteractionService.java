package eu.belnevik.circletoshare.assist;

import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

import h1.d_2;

/**
 * Voice interaction service that keeps a reference to itself while it is ready.
 */
public final class AssistInteractionService extends VoiceInteractionService {

    /**
     * Set only between onReady and onShutdown or onDestroy. Readers get null outside that window.
     */
    private static AssistInteractionService instance;

    @Override
    public void onReady() {
        super.onReady();
        instance = this;
    }

    @Override
    public void onShutdown() {
        // Cleared before the superclass call, so getInstance stops returning this service while it
        // shuts down.
        instance = null;
        super.onShutdown();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /** Gives access to the running service, or null while it is not ready. */
    public static final class Companion {
        public Companion(d_2 marker) {
            this();
        }

        private Companion() {
        }

        public final AssistInteractionService getInstance() {
            return AssistInteractionService.instance;
        }
    }

    public static final Companion Companion = new Companion(null);

    /** Shows a new session with assist data and a screenshot. */
    public final void launchCaptureSession() {
        showSession(new Bundle(), 3);
    }
}
