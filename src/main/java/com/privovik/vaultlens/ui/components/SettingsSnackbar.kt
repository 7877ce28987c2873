package com.privovik.vaultlens.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Shows a screen message; when it concerns the AI setup, its action opens the AI settings.
 */
suspend fun SnackbarHostState.showMessage(
    message: String,
    showOpenSettings: Boolean,
    onOpenAiSettings: () -> Unit,
) {
    val result = showSnackbar(
        message = message,
        actionLabel = if (showOpenSettings) "AI Settings" else null
    )
    if (result == SnackbarResult.ActionPerformed) onOpenAiSettings()
}
