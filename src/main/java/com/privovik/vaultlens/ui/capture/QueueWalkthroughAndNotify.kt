/*
 * Queues a recorded walkthrough file on the IO dispatcher and reports the outcome in a snackbar.
 * The caller-owned processing flag is raised before the work and lowered after the messages. On
 * success, the finalized duration and the returned relative path are written to the caller's state
 * before the confirmation shows. A failure shows its message, or a fallback text when the message
 * is null.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.AppContainer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun queueWalkthroughAndNotify(
    isProcessing: MutableState<Boolean>,
    container: AppContainer,
    outputFile: File,
    locationId: Long?,
    finalizedDuration: Long,
    snackbarHostState: SnackbarHostState,
    savedDurationMs: MutableLongState,
    savedConfirmationPath: MutableState<String?>
) {
    // Mark processing before heavy IO work starts
    isProcessing.value = true
    // NonCancellable lets the queueing finish even if the calling coroutine is cancelled in the
    // meantime.
    val result = withContext(NonCancellable + Dispatchers.IO) {
        queueWalkthroughResult(
            container = container,
            outputFile = outputFile,
            locationId = locationId
        )
    }
    if (result.isSuccess) {
        val relPath = result.getOrThrow()
        savedDurationMs.longValue = finalizedDuration
        savedConfirmationPath.value = relPath
        snackbarHostState.showSnackbar("Saved offline & queued for AI analysis")
    }
    result.exceptionOrNull()?.let { e ->
        snackbarHostState.showSnackbar("Failed to queue walkthrough: ${e.message ?: "Unknown error"}")
    }
    isProcessing.value = false
}
