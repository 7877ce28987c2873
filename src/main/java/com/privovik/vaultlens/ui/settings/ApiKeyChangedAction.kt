/*
 * Text-field callback that writes each edit into the shared API key state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class ApiKeyChangedAction(
    private val apiKeyState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        apiKeyState.value = it
    }
}
