/*
 * Holds one immutable snapshot of the settings and export screen: app settings, location rollups,
 * a busy flag for each long-running action, and connection, model-fetch and update results. Every
 * field has a default, so a bare constructor call gives an idle state.
 */
package com.privovik.vaultlens.ui.settings

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AvailableAiModel
import com.privovik.vaultlens.domain.model.LocationRollup

/**
 * The fetchedModelsForProvider field records which provider the fetchedModels list belongs to;
 * when nothing has been fetched, the list is empty and the provider is null.
 */
data class SettingsExportUiState(
    val settings: AppSettings = AppSettings(),
    val locations: List<LocationRollup> = emptyList(),
    val isEncryptedStorageActive: Boolean = true,
    val isExportingPdf: Boolean = false,
    val isExportingCsv: Boolean = false,
    val isBackingUpLocal: Boolean = false,
    val isRestoring: Boolean = false,
    val isTestingRemote: Boolean = false,
    val isSyncingRemote: Boolean = false,
    val remoteTestResult: ConnectionBadgeState? = null,
    val isTestingGemini: Boolean = false,
    val geminiTestResult: ConnectionBadgeState? = null,
    val isFetchingModels: Boolean = false,
    val fetchedModels: List<AvailableAiModel> = emptyList(),
    val fetchedModelsForProvider: AiProvider? = null,
    val fetchModelsError: String? = null,
    val isCheckingUpdate: Boolean = false,
    val availableUpdate: UpdatePromptUi? = null,
    val updateStatusMessage: String? = null,
    val restoreSummary: RestoreSummaryUi? = null,
)
