/*
 * Holds the running assistant service in a static instance from onReady until shutdown or destroy,
 * so other code can call launchCaptureSession while it is bound. At any other time instance is
 * null.
 */
package eu.belnevik.circletoshare.assist

import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession

/**
 * Only bound while this app is the device's default assistant.
 */
class AssistInteractionService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        instance = this
    }

    override fun onShutdown() {
        instance = null
        super.onShutdown()
    }

    override fun onDestroy() {
        // The instance is cleared in both onShutdown and onDestroy, so the reference is dropped
        // whichever callback comes first.
        instance = null
        super.onDestroy()
    }

    /** Show a session over the current screen, with assist data and a screenshot. */
    fun launchCaptureSession() {
        showSession(Bundle(), VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT)
    }

    companion object {
        var instance: AssistInteractionService? = null
            private set
    }
}
