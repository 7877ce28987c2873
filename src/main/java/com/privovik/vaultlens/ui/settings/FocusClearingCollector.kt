/*
 * Handles each emitted string by first clearing keyboard focus, then passing the same value on to
 * the completion callback.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.ui.focus.FocusManager

import kotlinx.coroutines.flow.FlowCollector

internal class FocusClearingCollector(
    private val focusManager: FocusManager,
    private val onDone: (String?) -> Unit,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        focusManager.clearFocus()
        onDone(value)
    }
}
