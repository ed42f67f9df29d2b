/*
 * Answers each start request with SpeechRecognizer.ERROR_CLIENT and nothing else; cancel and stop
 * have nothing to stop.
 */
package eu.belnevik.circletoshare.assist;

import android.content.Intent;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/**
 * A do-nothing RecognitionService. Every speech request is declined.
 */
public final class StubRecognitionService extends RecognitionService {
    @Override
    public void onStartListening(Intent recognizerIntent, Callback callback) {
        // A null callback is skipped, and an exception thrown while reporting the error is
        // swallowed, so onStartListening never propagates it.
        if (callback != null) {
            try {
                callback.error(SpeechRecognizer.ERROR_CLIENT);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onCancel(Callback listener) {
    }

    @Override
    public void onStopListening(Callback listener) {
    }
}
