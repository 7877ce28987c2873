/*
 * Shows a snackbar for a failed camera capture, falling back to "Try again" when the exception has
 * no message.
 */
package com.privovik.vaultlens.ui.capture

import androidx.camera.core.ImageCaptureException
import androidx.compose.material3.SnackbarHostState

internal suspend fun showCaptureFailure(
    snackbarHostState: SnackbarHostState,
    exception: ImageCaptureException
) {
    snackbarHostState.showSnackbar("Capture failed: ${exception.message ?: "Try again"}")
}
