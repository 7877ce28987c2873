/*
 * Queues a scan job for a saved photo on the IO dispatcher, then updates the capture count and
 * last preview path and reports the outcome in a snackbar.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.AppContainer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Returns only after the shown snackbar is dismissed or times out, since showSnackbar suspends
 * until then.
 */
internal suspend fun handleImageSaved(
    container: AppContainer,
    photoFile: File,
    locationId: Long?,
    snackbarHostState: SnackbarHostState,
    capturedCount: MutableIntState,
    lastCapturedPath: MutableState<String>
) {
    // Queueing must finish even if the calling scope is cancelled.
    val queued = withContext(NonCancellable + Dispatchers.IO) { queuePhotoScanJob(container, photoFile, locationId) }
    queued.onSuccess { previewRel ->
        capturedCount.intValue = capturedCount.intValue + 1
        lastCapturedPath.value = previewRel
        // Dismissing first lets the new message replace the one showing instead of waiting behind
        // it.
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(
            message = "Photo #${capturedCount.intValue} saved offline & queued",
            duration = SnackbarDuration.Short
        )
    }
    // The count and path stay unchanged on failure.
    queued.onFailure { err ->
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(
            message = "Failed to queue photo: ${err.message ?: "Unknown error"}",
            duration = SnackbarDuration.Short
        )
    }
}
