/*
 * Runs the plate crop on the IO dispatcher, then back on the caller's context clears the capturing
 * flag and either publishes the preview or shows an error snackbar.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.privovik.vaultlens.AppContainer

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleSavedImage(
    container: AppContainer,
    rawTempFile: File,
    isCapturing: MutableState<Boolean>,
    capturedPlate: MutableState<CapturedPlatePreview?>,
    snackbarHostState: SnackbarHostState
) {
    val cropResult = withContext(Dispatchers.IO) {
        cropSerialPlate(container, rawTempFile)
    }

    // Cleared before the snackbar call, which suspends until dismissed, so the flag does not wait
    // on it.
    isCapturing.value = false
    cropResult.getOrNull()?.let { capturedPlate.value = it }
    cropResult.exceptionOrNull()?.let { error ->
        snackbarHostState.showSnackbar("Failed to crop serial plate: ${error.message ?: "Unknown error"}")
    }
}
