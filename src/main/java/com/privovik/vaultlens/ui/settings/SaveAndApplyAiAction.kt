/*
 * Clears focus, then asks the view model to save and apply the AI settings. Each field is read
 * from its state at the moment of the call, so every invocation sends the current text and the
 * provider from the latest UI state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

internal class SaveAndApplyAiAction(
    private val focusManager: FocusManager,
    private val viewModel: SettingsExportViewModel,
    private val uiState: State<SettingsExportUiState>,
    private val apiKey: MutableState<String>,
    private val modelName: MutableState<String>,
    private val localBaseUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        viewModel.saveAndApplyAiSettings(
            provider = uiState.value.settings.aiProvider,
            apiKey = apiKey.value,
            modelName = modelName.value,
            localBaseUrl = localBaseUrl.value,
        )
    }
}
