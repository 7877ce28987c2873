/*
 * Shows each emitted string as a snackbar. showSnackbar suspends until the snackbar is dismissed,
 * so the next value is not handled until then.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
