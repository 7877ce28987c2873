/*
 * Action that ends editing of the AI fields, then saves and applies their current values for the
 * captured provider.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.privovik.vaultlens.domain.model.AiProvider

internal class ClearFocusAndSaveAction(
    private val focusManager: FocusManager,
    private val viewModel: SettingsExportViewModel,
    private val activeProvider: AiProvider,
    private val apiKeyState: MutableState<String>,
    private val modelNameState: MutableState<String>,
    private val localBaseUrlState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Clearing focus first takes focus off the text field before the settings are saved from
        // the state values.
        focusManager.clearFocus()
        viewModel.saveAndApplyAiSettings(activeProvider, apiKeyState.value, modelNameState.value, localBaseUrlState.value)
    }
}
