/*
 * Saves the AI settings for the provider fixed at construction, reading the key, model name and
 * base URL from their states only when invoked, so later edits are included.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.domain.model.AiProvider

internal class SaveAiSettingsAction(
    private val viewModel: SettingsExportViewModel,
    private val activeProvider: AiProvider,
    private val apiKeyState: MutableState<String>,
    private val modelNameState: MutableState<String>,
    private val localBaseUrlState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.saveAiSettings(activeProvider, apiKeyState.value, modelNameState.value, localBaseUrlState.value)
    }
}
