/*
 * Function object invoked with the AI provider the user picks, saving current field values before
 * switching.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.domain.model.AiProvider

internal class AiProviderSelectedAction(
    private val viewModel: SettingsExportViewModel,
    private val activeProvider: AiProvider,
    private val apiKeyState: MutableState<String>,
    private val modelNameState: MutableState<String>,
    private val localBaseUrlState: MutableState<String>
) : (AiProvider) -> Unit {
    override fun invoke(newProvider: AiProvider) {
        // Runs first so the typed values are stored under the old activeProvider, not under the
        // new one.
        viewModel.saveAiSettings(activeProvider, apiKeyState.value, modelNameState.value, localBaseUrlState.value)
        viewModel.setAiProvider(newProvider)
    }
}
