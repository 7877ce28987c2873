/*
 * A callable object holding two Compose state references; each call overwrites both, so repeated
 * calls leave the same result.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Clears the saved-video confirmation and resets the recording duration.
 */
internal class ResetRecordingState(
    private val savedConfirmationPath: MutableState<String?>,
    private val recordingDurationMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        savedConfirmationPath.value = null
        // Uses the primitive longValue setter, so no boxing occurs.
        recordingDurationMs.longValue = 0L
    }
}
