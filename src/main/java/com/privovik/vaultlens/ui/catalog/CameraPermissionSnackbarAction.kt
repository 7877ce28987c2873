/*
 * Shows a fixed snackbar saying camera permission is needed, suspending in showSnackbar until that
 * snackbar is dismissed.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class CameraPermissionSnackbarAction(
    private val snackbarHostState: SnackbarHostState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("Camera permission is needed to scan receipts.")
    }
}
