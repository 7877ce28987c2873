/*
 * Connects the AI settings card to the view model. It reads screen state and the caller's text
 * fields, passes them to AiConfigurationSection, and turns each user action into a view model
 * call. The edited key, model name and base URL live only in the caller's mutable states until a
 * save, done, fetch or test callback hands them over. Changing the provider wipes all three
 * fields, and changing the Gemini tier wipes only the key.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager

/**
 * Edits and clears are written back through the passed mutable states, so the caller that owns
 * them sees each change.
 */
@Composable
internal fun AiConfigItemContent(
    stateDelegate: State<SettingsExportUiState>,
    highlightAiCardDelegate: MutableState<Boolean>,
    viewModel: SettingsExportViewModel,
    apiKeyDelegate: MutableState<String>,
    modelNameDelegate: MutableState<String>,
    localBaseUrlDelegate: MutableState<String>,
    focusManager: FocusManager,
) {
    val state by stateDelegate
    val highlightAiCard by highlightAiCardDelegate
    // The lambdas below read these delegated vars when they run, not when they are built, so save,
    // fetch and test send the text as typed at click time.
    var apiKey by apiKeyDelegate
    var modelName by modelNameDelegate
    var localBaseUrl by localBaseUrlDelegate
    // The provider is captured once per composition and shared by all callbacks below.
    val activeProvider = state.settings.aiProvider
    // In onDone the key is saved before the field is cleared; swapping the two would save an empty
    // key. Picking a fetched model saves the chosen name directly rather than reading modelName.
    AiConfigurationSection(
        isEncryptedStorageActive = state.isEncryptedStorageActive,
        highlightAiCard = highlightAiCard,
        provider = activeProvider,
        onProviderChanged = { provider ->
            viewModel.setAiProvider(provider)
            apiKey = ""
            modelName = ""
            localBaseUrl = ""
        },
        geminiTier = state.settings.geminiTier,
        onGeminiTierChanged = { tier ->
            viewModel.setGeminiTier(tier)
            apiKey = ""
        },
        localBaseUrl = localBaseUrl,
        onLocalBaseUrlChanged = { url -> localBaseUrl = url },
        apiKey = apiKey,
        onApiKeyChanged = { value -> apiKey = value },
        modelName = modelName,
        onModelNameChanged = { value -> modelName = value },
        onSave = {
            viewModel.saveAiSettings(
                activeProvider, apiKey, modelName,
                localBaseUrl,
            )
        },
        onFetchedModelSelected = { model ->
            modelName = model
            viewModel.saveAiSettings(activeProvider, apiKey, model, localBaseUrl)
            viewModel.selectModelChip(activeProvider, model)
            },
        isFetchingModels = state.isFetchingModels,
        fetchedModels = if (state.fetchedModelsForProvider == activeProvider) state.fetchedModels else emptyList(),
        fetchModelsError = state.fetchModelsError,
        onFetchModels = {
            viewModel.fetchAvailableModels(
                activeProvider, apiKey, modelName, localBaseUrl,
            )
        },
        isTestingGemini = state.isTestingGemini,
        geminiTestResult = state.geminiTestResult,
        onSwitchToFreeTier = SwitchToFreeTierAction(focusManager, viewModel, apiKeyDelegate),
        onTestConnection = {
            focusManager.clearFocus()
            viewModel.testAiConnection(activeProvider, apiKey, modelName, localBaseUrl)
        },
        onClearApiKeyFocus = {
            apiKey = ""
            viewModel.clearGeminiTestResult()
            highlightAiCardDelegate.value = false
            focusManager.clearFocus()
        },
        onDone = {
            viewModel.saveAiSettings(
                activeProvider, apiKey, modelName,
                localBaseUrl,
            )
            apiKey = ""
            focusManager.clearFocus()
        },
    )
}
