package com.privovik.vaultlens.ui.settings

import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AvailableAiModel

/**
 * In-flight operations (exports, backup, restore, remote ops, connection tests,
 * model fetches) and their outcomes.
 */
internal data class OperationsState(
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
    /**
     * The provider [fetchedModels] were fetched for. Null = none / cleared.
     */
    val fetchedModelsForProvider: AiProvider? = null,
    /** Error from the last model fetch, if it failed. Null = no error. */
    val fetchModelsError: String? = null,
    /**
     * Structured result of the last restore. Null when there is none to show.
     */
    val restoreSummary: RestoreSummaryUi? = null,
)
