package com.privovik.vaultlens.ui.capture

import androidx.camera.video.Recording
import androidx.compose.runtime.MutableState

/**
 * Back-press callback for the walkthrough capture screen; forwards to
 * [handleBackPressed] with the captured recording state.
 */
internal class VideoWalkthroughBackHandler(
    private val onBack: () -> Unit,
    private val isRecording: MutableState<Boolean>,
    private val discardOnFinalize: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
) : () -> Unit {
    /**
     * Closes over the same state holders as the screen, so the back press acts on the live
     * recording, not a snapshot.
     */
    override fun invoke() {
        handleBackPressed(onBack, isRecording, discardOnFinalize, activeRecording)
    }
}
