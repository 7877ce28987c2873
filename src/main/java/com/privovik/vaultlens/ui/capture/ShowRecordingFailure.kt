/*
 * Reports a failed recording's error code in a snackbar; the event must be a Finalize, or the cast
 * throws.
 */
package com.privovik.vaultlens.ui.capture

import androidx.camera.video.VideoRecordEvent
import androidx.compose.material3.SnackbarHostState

internal suspend fun showRecordingFailure(
    snackbarHostState: SnackbarHostState,
    event: VideoRecordEvent
) {
    val errorCode = (event as VideoRecordEvent.Finalize).error
    snackbarHostState.showSnackbar("Recording failed (code $errorCode). Please try again.")
}
