/*
 * Fills the settings list with four items in a fixed order, passing the screen's shared states,
 * launchers and view model on to each item's builder. Every state and launcher is owned by the
 * caller and only passed through here. Whether values survive recomposition therefore depends on
 * how the caller remembers them. Only the AI item is given an explicit key; the other three are
 * identified by their position in the list.
 */
package com.privovik.vaultlens.ui.settings

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

import com.privovik.vaultlens.domain.model.ExportScope

/**
 * Content of the settings LazyColumn: export scope, export destination,
 * AI configuration and insurance/app preference items.
 */
internal class SettingsExportLazyContent(
    private val selectedScopeOption: MutableState<ExportScopeOption>,
    private val selectedRoomId: MutableState<Long?>,
    private val uiState: State<SettingsExportUiState>,
    private val roomDropdownExpanded: MutableState<Boolean>,
    private val viewModel: SettingsExportViewModel,
    private val resolvedExportScope: ExportScope?,
    private val context: Context,
    private val remoteEndpoint: MutableState<String>,
    private val remoteBucketOrPath: MutableState<String>,
    private val remoteRegion: MutableState<String>,
    private val remoteAccessKey: MutableState<String>,
    private val remoteSecretKey: MutableState<String>,
    private val backupPassphrase: MutableState<String>,
    private val showBackupPasswordDialog: MutableState<Boolean>,
    private val openBackupDocLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val openSafTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val highlightAiCard: MutableState<Boolean>,
    private val apiKey: MutableState<String>,
    private val modelName: MutableState<String>,
    private val localBaseUrl: MutableState<String>,
    private val focusManager: FocusManager,
    private val thresholdText: MutableState<String>,
) : (LazyListScope) -> Unit {

    /**
     * Each lambda handed to item is a composable body that runs only when that item is composed.
     * The fields are captured by reference, so any state read inside sees its value at that item's
     * composition.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // ExportScopeItem and BackupAndSyncItemContent are first constructed from their inputs and
        // then invoked with the item scope (this), so their content is composed inside this lazy
        // item.
        lazyColumn.item {
            ExportScopeItem(
                selectedScopeOption = selectedScopeOption,
                selectedRoomId = selectedRoomId,
                state = uiState,
                roomDropdownExpanded = roomDropdownExpanded,
                viewModel = viewModel,
                resolvedExportScope = resolvedExportScope,
            )(this)
        }
        lazyColumn.item {
            BackupAndSyncItemContent(
                context = context,
                viewModel = viewModel,
                uiState = uiState,
                remoteEndpointState = remoteEndpoint,
                remoteBucketOrPathState = remoteBucketOrPath,
                remoteRegionState = remoteRegion,
                remoteAccessKeyState = remoteAccessKey,
                remoteSecretKeyState = remoteSecretKey,
                backupPassphraseState = backupPassphrase,
                showBackupPasswordDialogState = showBackupPasswordDialog,
                openBackupDocLauncher = openBackupDocLauncher,
                openSafTreeLauncher = openSafTreeLauncher,
            )(this)
        }
        // The explicit "ai_config" key gives this item an identity independent of its index,
        // unlike the other items, which have no key argument.
        lazyColumn.item(key = "ai_config") {
            AiConfigItemContent(
                stateDelegate = uiState,
                highlightAiCardDelegate = highlightAiCard,
                viewModel = viewModel,
                apiKeyDelegate = apiKey,
                modelNameDelegate = modelName,
                localBaseUrlDelegate = localBaseUrl,
                focusManager = focusManager,
            )
        }
        lazyColumn.item {
            // Reading uiState.value inside the item body subscribes this item to the UI state, so
            // it recomposes when the settings change.
            val defaultCurrency = uiState.value.settings.defaultCurrency
            // These callback objects are built again on every recomposition of this item, unlike
            // the threshold callback below, which is remembered.
            val onCurrencyChanged = SetDefaultCurrencyReference(viewModel)

            // Reading thresholdText.value here makes the item recompose whenever the threshold
            // text state changes.
            val thresholdTextValue = thresholdText.value
            // remember without keys keeps one instance for the life of this item. That instance
            // holds the state object itself, not a copy of its text.
            val onThresholdTextChanged = remember {
                ThresholdTextChangedLambda(thresholdText)
            }

            // onSaveThreshold is given the threshold state itself rather than the snapshot passed
            // as thresholdText, so it can read whatever text is present when it runs.
            InsuranceAndAppPreferencesSection(
                selectedCurrency = defaultCurrency,
                onCurrencyChanged = onCurrencyChanged,
                thresholdText = thresholdTextValue,
                onThresholdTextChanged = onThresholdTextChanged,
                onSaveThreshold = UpdateHighValueThresholdAction(viewModel, thresholdText),
                themeMode = uiState.value.settings.themeMode,
                onThemeModeSelected = SetThemeModeReference(viewModel),
                autoCropEnabled = uiState.value.settings.autoCropObjects,
                onAutoCropChanged = SetAutoCropObjectsReference(viewModel),
                onCheckForUpdates = CheckForUpdatesReference(viewModel),
                isCheckingUpdate = uiState.value.isCheckingUpdate,
                availableUpdate = uiState.value.availableUpdate,
                updateStatusMessage = uiState.value.updateStatusMessage,
                onDownloadUpdate = DownloadUpdateAction(viewModel),
                onRefreshAllPrices = RefreshAllPricesReference(viewModel),
            )
        }
    }
}
