/*
 * Drives the settings and export screen. It reads and writes user preferences through the secure
 * preferences store, runs PDF and CSV exports, encrypted backup and restore, and remote sync
 * tests. It also handles AI provider setup and update checks. Each long-running action toggles a
 * flag in a private OperationsState flow, which is combined with the stored settings, the location
 * rollups and the update manager's state into one uiState. One-shot results leave through three
 * shared flows: snackbar texts, file share requests and completion messages. Most test and fetch
 * actions first save the values the user typed, so the background call reads them back from
 * preferences.
 */
package com.privovik.vaultlens.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.remote.GeminiApiException
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.ExportScope
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.GeminiModelCatalog
import com.privovik.vaultlens.domain.model.GeminiTier
import com.privovik.vaultlens.domain.model.LocationRollup
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.domain.model.ThemeMode
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for the flatMapLatest call that builds locationsFlow.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsExportViewModel(
    private val container: AppContainer,
) : ViewModel() {
    /**
     * Every collaborator is taken from the container once, when the view model is constructed.
     */
    private val securePreferences = container.securePreferences
    /**
     * Declared internal rather than private, so code elsewhere in the module can reach it.
     */
    internal val inventoryRepository = container.inventoryRepository
    private val backupManager = container.backupManager
    private val geminiRepository = container.geminiRepository
    private val pdfClaimExporter = container.pdfClaimExporter
    private val csvClaimExporter = container.csvClaimExporter
    private val updateManager = container.updateManager

    /**
     * Holds the in-flight flags and the short-lived results: test badges, fetched model lists and
     * the restore summary. Every change goes through update with copy, so coroutines that touch
     * different fields do not overwrite each other's changes.
     */
    private val _ops = MutableStateFlow(OperationsState())

    /**
     * Event stream with no replay. A message emitted while no collector is subscribed is not kept.
     * When eight undelivered messages already fill the buffer for a slow collector, tryEmit drops
     * the new one.
     */
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()

    /**
     * Carries finished export files to the UI together with the MIME type and chooser title to
     * share them with.
     */
    private val _shareRequests = MutableSharedFlow<ShareFileRequest>(extraBufferCapacity = 4)
    val shareRequests: SharedFlow<ShareFileRequest> = _shareRequests.asSharedFlow()

    /**
     * Only saveAndApplyAiSettings emits here, which keeps its completion text apart from ordinary
     * snackbar messages.
     */
    private val _doneEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val doneEvents: SharedFlow<String> = _doneEvents.asSharedFlow()

    /**
     * Each emission of the database epoch cancels the previous rollup observation and subscribes
     * to a fresh one, so the list follows whichever database is current.
     */
    private val locationsFlow: Flow<List<LocationRollup>> = container.databaseEpoch.flatMapLatest {
        container.inventoryRepository.observeLocationRollups()
    }

    /**
     * combine emits only after all four sources have produced a value. Until then, collectors see
     * the initial value below, built from the current settings with defaults for everything else.
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves. An update is exposed only when its isUpdateAvailable flag is true.
     */
    val uiState: StateFlow<SettingsExportUiState> = combine(
        securePreferences.settings,
        locationsFlow,
        _ops,
        updateManager.state,
    ) { settings, locations, ops, updateState ->
        SettingsExportUiState(
            settings = settings,
            locations = locations,
            isEncryptedStorageActive = securePreferences.isEncryptedStorageActive(),
            isExportingPdf = ops.isExportingPdf,
            isExportingCsv = ops.isExportingCsv,
            isBackingUpLocal = ops.isBackingUpLocal,
            isRestoring = ops.isRestoring,
            isTestingRemote = ops.isTestingRemote,
            isSyncingRemote = ops.isSyncingRemote,
            remoteTestResult = ops.remoteTestResult,
            isTestingGemini = ops.isTestingGemini,
            geminiTestResult = ops.geminiTestResult,
            isFetchingModels = ops.isFetchingModels,
            fetchedModels = ops.fetchedModels,
            fetchedModelsForProvider = ops.fetchedModelsForProvider,
            fetchModelsError = ops.fetchModelsError,
            isCheckingUpdate = updateState.isChecking,
            availableUpdate = updateState.availableUpdate
                ?.takeIf { it.isUpdateAvailable }
                ?.let { UpdatePromptUi(it.versionCode, it.versionName, it.apkUrl, it.releaseNotes) },
            updateStatusMessage = updateState.statusMessage,
            restoreSummary = ops.restoreSummary,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SettingsExportUiState(
            settings = securePreferences.currentSettings,
            isEncryptedStorageActive = securePreferences.isEncryptedStorageActive(),
        ),
    )

    /**
     * Builds a claim PDF for the scope using the current default currency and high-value
     * threshold, then asks the UI to share the file. The busy flag is read here but set only once
     * the coroutine starts. The finally block clears it whether the export succeeded or threw.
     */
    fun exportPdf(scope: ExportScope) {
        if (_ops.value.isExportingPdf) return
        viewModelScope.launch {
            _ops.update { it.copy(isExportingPdf = true) }
            try {
                val settings = securePreferences.currentSettings
                val items = inventoryRepository.getFilteredItemsForExport(scope)
                val file = pdfClaimExporter.export(
                    scope = scope,
                    defaultCurrency = settings.defaultCurrency,
                    items = items,
                    highValueThreshold = settings.highValueThreshold,
                )
                // tryEmit never suspends. With a buffer of four, a fifth pending request is
                // dropped while the collector lags.
                _shareRequests.tryEmit(
                    ShareFileRequest(
                        file = file,
                        mimeType = "application/pdf",
                        chooserTitle = "Share Insurer PDF Claim Report",
                    ),
                )
            } catch (error: Exception) {
                // The exception's message, or "unknown error" when it has none, goes straight into
                // the snackbar text.
                _snackbarMessages.tryEmit(
                    "PDF export failed: ${error.message ?: "unknown error"}",
                )
            } finally {
                _ops.update { it.copy(isExportingPdf = false) }
            }
        }
    }

    /**
     * Follows the same steps as exportPdf, but the CSV exporter takes only the currency and the
     * items, not the scope or the threshold.
     */
    fun exportCsv(scope: ExportScope) {
        if (_ops.value.isExportingCsv) return
        viewModelScope.launch {
            _ops.update { it.copy(isExportingCsv = true) }
            try {
                val settings = securePreferences.currentSettings
                val items = inventoryRepository.getFilteredItemsForExport(scope)
                val file = csvClaimExporter.export(
                    currency = settings.defaultCurrency,
                    items = items,
                )
                _shareRequests.tryEmit(
                    ShareFileRequest(
                        file = file,
                        mimeType = "text/csv",
                        chooserTitle = "Share VaultLens CSV Inventory",
                    ),
                )
            } catch (error: Exception) {
                _snackbarMessages.tryEmit(
                    "CSV export failed: ${error.message ?: "unknown error"}",
                )
            } finally {
                _ops.update { it.copy(isExportingCsv = false) }
            }
        }
    }

    /**
     * Writes an encrypted backup to the Uri the user picked. backupManager returns a Result, so
     * failures arrive in onFailure rather than as exceptions, and the finally block clears the
     * busy flag either way. A blank success message falls back to a fixed text.
     */
    fun exportEncryptedToUri(password: String, destinationUri: Uri) {
        if (_ops.value.isBackingUpLocal) return
        viewModelScope.launch {
            _ops.update { it.copy(isBackingUpLocal = true) }
            try {
                backupManager.exportEncryptedToUri(password, destinationUri)
                    .onSuccess { msg ->
                        _snackbarMessages.tryEmit(msg.ifBlank { "Encrypted backup saved" })
                    }
                    .onFailure { error ->
                        _snackbarMessages.tryEmit(
                            "Backup export failed: ${error.message ?: "unknown error"}",
                        )
                    }
            } finally {
                _ops.update { it.copy(isBackingUpLocal = false) }
            }
        }
    }

    /**
     * On success the restore counts are stored in ops, and the UI can show them until
     * dismissRestoreSummary clears them. A failure without a message is reported as a wrong
     * password or bad archive.
     */
    fun restoreEncryptedFromUri(sourceUri: Uri, password: String) {
        if (_ops.value.isRestoring) return
        viewModelScope.launch {
            _ops.update { it.copy(isRestoring = true) }
            try {
                backupManager.restoreEncryptedFromUri(sourceUri, password)
                    .onSuccess { summary ->
                        _ops.update {
                            it.copy(
                                restoreSummary = RestoreSummaryUi(
                                    itemCount = summary.itemCount,
                                    locationCount = summary.locationCount,
                                    mediaFilesRestored = summary.mediaFilesRestored,
                                ),
                            )
                        }
                    }
                    .onFailure { error ->
                        _snackbarMessages.tryEmit(
                            "Restore failed: ${error.message ?: "Invalid password or archive"}",
                        )
                    }
            } finally {
                _ops.update { it.copy(isRestoring = false) }
            }
        }
    }

    fun dismissRestoreSummary() {
        _ops.update { it.copy(restoreSummary = null) }
    }

    /**
     * Null clears the folder. Any other string, even a blank one, is stored and reported as
     * configured.
     */
    fun setSafBackupTreeUri(uriString: String?) {
        securePreferences.setSafBackupTreeUri(uriString)
        _snackbarMessages.tryEmit(
            if (uriString == null) "SAF backup folder cleared" else "SAF backup folder configured",
        )
    }

    /**
     * Any earlier test badge belongs to the previous sync type, so it is cleared.
     */
    fun setRemoteSyncType(type: RemoteSyncType) {
        securePreferences.setRemoteSyncType(type)
        _ops.update { it.copy(remoteTestResult = null) }
    }

    /**
     * Stores every field without checking it, empty strings included. The test and sync actions
     * call this first so that backupManager reads the typed values back from preferences.
     */
    fun saveRemoteAndBackupConfig(
        endpointUrl: String,
        bucketOrPath: String,
        region: String,
        accessKeyOrUser: String,
        secretKeyOrPass: String,
        backupPassphrase: String,
        showFeedback: Boolean = false,
    ) {
        securePreferences.setRemoteEndpointUrl(endpointUrl)
        securePreferences.setRemoteBucketOrPath(bucketOrPath)
        securePreferences.setRemoteRegion(region)
        securePreferences.setRemoteAccessKeyOrUser(accessKeyOrUser)
        securePreferences.setRemoteSecretKeyOrPass(secretKeyOrPass)
        securePreferences.setBackupPassphrase(backupPassphrase)
        if (showFeedback) {
            _snackbarMessages.tryEmit("Backup & sync credentials saved")
        }
    }

    /**
     * Saves the typed fields, then tests the remote target when a sync type other than NONE is
     * stored, and the SAF folder otherwise. The outcome becomes a success or failure badge, and
     * starting a test clears the old badge first.
     */
    fun testRemoteConnection(
        endpointUrl: String,
        bucketOrPath: String,
        region: String,
        accessKeyOrUser: String,
        secretKeyOrPass: String,
        backupPassphrase: String,
    ) {
        if (_ops.value.isTestingRemote) return
        saveRemoteAndBackupConfig(
            endpointUrl, bucketOrPath, region, accessKeyOrUser, secretKeyOrPass, backupPassphrase,
        )
        viewModelScope.launch {
            _ops.update { it.copy(isTestingRemote = true, remoteTestResult = null) }
            try {
                val settings = securePreferences.currentSettings
                // The sync type is read from settings after saving, so the stored choice decides
                // which target is tested.
                val result = when {
                    settings.remoteSyncType != RemoteSyncType.NONE ->
                        backupManager.testRemoteBackupConnection()
                    else -> backupManager.testSafBackupConnection()
                }
                result
                    .onSuccess { message ->
                        _ops.update {
                            it.copy(
                                remoteTestResult = ConnectionBadgeState(
                                    success = true,
                                    message = message.ifBlank { "Connection verified" },
                                ),
                            )
                        }
                    }
                    .onFailure { error ->
                        _ops.update {
                            it.copy(
                                remoteTestResult = ConnectionBadgeState(
                                    success = false,
                                    message = error.message ?: "Connection failed",
                                ),
                            )
                        }
                    }
            } finally {
                _ops.update { it.copy(isTestingRemote = false) }
            }
        }
    }

    /**
     * Syncs only when a passphrase is given and a target exists: a non-blank SAF folder Uri or a
     * remote sync type other than NONE. For example, a blank SAF Uri with type NONE stops at the
     * second check with a snackbar, after the fields have already been saved.
     */
    fun runOffsiteBackupNow(
        endpointUrl: String,
        bucketOrPath: String,
        region: String,
        accessKeyOrUser: String,
        secretKeyOrPass: String,
        backupPassphrase: String,
    ) {
        if (_ops.value.isSyncingRemote) return
        // Saving comes before the passphrase check, so a blank passphrase is still written to
        // preferences.
        saveRemoteAndBackupConfig(
            endpointUrl, bucketOrPath, region, accessKeyOrUser, secretKeyOrPass, backupPassphrase,
        )
        if (backupPassphrase.isBlank()) {
            _snackbarMessages.tryEmit("Set a backup encryption passphrase before syncing")
            return
        }
        val configured = securePreferences.currentSettings
        val safBackupTreeUri = configured.safBackupTreeUri
        val hasConfiguredTarget = !safBackupTreeUri.isNullOrBlank() ||
            configured.remoteSyncType != RemoteSyncType.NONE
        if (!hasConfiguredTarget) {
            _snackbarMessages.tryEmit("Configure a SAF folder or remote WebDAV/S3 sync target first")
            return
        }
        // The typed passphrase is passed in directly rather than read back from preferences.
        viewModelScope.launch {
            _ops.update { it.copy(isSyncingRemote = true) }
            try {
                backupManager.runOffsiteBackup(backupPassphrase)
                    .onSuccess { msg ->
                        _snackbarMessages.tryEmit(msg.ifBlank { "Off-site backup completed" })
                    }
                    .onFailure { error ->
                        _snackbarMessages.tryEmit(
                            "Backup sync failed: ${error.message ?: "unknown error"}",
                        )
                    }
            } finally {
                _ops.update { it.copy(isSyncingRemote = false) }
            }
        }
    }

    /**
     * Stores the frequency and reschedules the periodic backup through the repository in the same
     * call.
     */
    fun setBackupFrequency(frequency: BackupFrequency) {
        securePreferences.setBackupFrequency(frequency)
        inventoryRepository.schedulePeriodicBackup(frequency)
        _snackbarMessages.tryEmit("Scheduled backup set to ${frequency.displayName}")
    }

    /**
     * Fetched models are kept only when they were loaded for the newly chosen provider; otherwise
     * the list and its owner are cleared. For example, with models fetched for GEMINI, switching
     * to LOCAL_OLLAMA empties the list, and switching back does not restore it. The test badge and
     * the fetch error are always reset.
     */
    fun setAiProvider(provider: AiProvider) {
        securePreferences.setAiProvider(provider)
        _ops.update { ops ->
            ops.copy(
                geminiTestResult = null,
                fetchedModels = if (ops.fetchedModelsForProvider == provider) ops.fetchedModels else emptyList(),
                fetchedModelsForProvider = if (ops.fetchedModelsForProvider == provider) {
                    ops.fetchedModelsForProvider
                } else {
                    null
                },
                fetchModelsError = null,
            )
        }
    }

    /**
     * A non-blank unsaved key is stored before the tier. Models fetched for GEMINI are discarded,
     * so a new fetch is needed. A list fetched for another provider is left untouched.
     */
    fun setGeminiTier(tier: GeminiTier, unsavedApiKey: String? = null) {
        if (!unsavedApiKey.isNullOrBlank()) {
            securePreferences.setProviderApiKey(AiProvider.GEMINI, unsavedApiKey)
        }
        securePreferences.setGeminiTier(tier)
        _ops.update { ops ->
            ops.copy(
                geminiTestResult = null,
                fetchedModels = if (ops.fetchedModelsForProvider == AiProvider.GEMINI) {
                    emptyList()
                } else {
                    ops.fetchedModels
                },
                fetchedModelsForProvider = if (ops.fetchedModelsForProvider == AiProvider.GEMINI) {
                    null
                } else {
                    ops.fetchedModelsForProvider
                },
                fetchModelsError = null,
            )
        }
        // Moving to FREE while the stored model is one the catalog marks as paid-only replaces it
        // with the fixed free model name and says so. In every other case only the tier change is
        // reported.
        if (tier == GeminiTier.FREE &&
            GeminiModelCatalog.isKnownPaidOnlyModel(securePreferences.currentSettings.modelName)
        ) {
            securePreferences.setProviderModelName(AiProvider.GEMINI, "gemini-4-hydrogen")
            _snackbarMessages.tryEmit("Switched to Free Tier — model updated to Gemini 4 Hydrogen")
        } else {
            _snackbarMessages.tryEmit("Gemini tier set to ${tier.displayName}")
        }
    }

    /**
     * Forces the FREE tier and the fixed model, clears the GEMINI model results, then runs a test.
     * A blank key argument falls back to the stored GEMINI key.
     */
    fun switchToFreeTierAndTest(apiKey: String) {
        if (_ops.value.isTestingGemini) return
        if (apiKey.isNotBlank()) {
            securePreferences.setProviderApiKey(AiProvider.GEMINI, apiKey)
        }
        securePreferences.setGeminiTier(GeminiTier.FREE)
        securePreferences.setProviderModelName(AiProvider.GEMINI, "gemini-4-hydrogen")
        _ops.update { ops ->
            ops.copy(
                geminiTestResult = null,
                fetchedModels = if (ops.fetchedModelsForProvider == AiProvider.GEMINI) emptyList() else ops.fetchedModels,
                fetchedModelsForProvider = if (ops.fetchedModelsForProvider == AiProvider.GEMINI) null else ops.fetchedModelsForProvider,
                fetchModelsError = null,
            )
        }
        val keyToTest = apiKey.ifBlank { securePreferences.currentSettings.geminiApiKey }
        // testAiConnection saves its arguments again through saveAiSettings before testing, which
        // rewrites the same key and model that were just stored.
        testAiConnection(
            provider = AiProvider.GEMINI,
            apiKey = keyToTest,
            modelName = "gemini-4-hydrogen",
            localBaseUrl = securePreferences.currentSettings.localBaseUrl,
        )
    }

    /**
     * Writes the key and model for the given provider. The base URL is stored only for
     * LOCAL_OLLAMA. The default for localBaseUrl is read from the current settings at call time,
     * so leaving it out keeps the stored URL.
     */
    fun saveAiSettings(
        provider: AiProvider,
        apiKey: String,
        modelName: String,
        localBaseUrl: String = securePreferences.currentSettings.localBaseUrl,
        showFeedback: Boolean = false,
    ) {
        securePreferences.setProviderApiKey(provider, apiKey)
        securePreferences.setProviderModelName(provider, modelName)
        if (provider == AiProvider.LOCAL_OLLAMA) {
            securePreferences.setLocalBaseUrl(localBaseUrl)
        }
        if (showFeedback) {
            _snackbarMessages.tryEmit("AI configuration saved")
        }
    }

    /**
     * After saving, checks isAiConfigured on the stored settings. If it is false, the message asks
     * for a server URL for LOCAL_OLLAMA or an API key for any other provider, and nothing else
     * happens. Otherwise jobs that failed because of AI configuration are retried, and a done
     * event is emitted.
     */
    fun saveAndApplyAiSettings(
        provider: AiProvider,
        apiKey: String,
        modelName: String,
        localBaseUrl: String,
    ) {
        saveAiSettings(provider, apiKey, modelName, localBaseUrl, showFeedback = false)
        viewModelScope.launch {
            val configured = securePreferences.currentSettings
            if (!configured.isAiConfigured) {
                val missing = if (provider == AiProvider.LOCAL_OLLAMA) "server URL" else "API key"
                _snackbarMessages.tryEmit(
                    "Enter a valid ${provider.displayName} $missing before applying",
                )
                return@launch
            }
            // A throw from the retry counts as zero queued jobs, so the done event is still sent.
            // For example, three re-queued jobs produce "... processing 3 queued job(s)".
            val queued = runCatching { inventoryRepository.retryAiConfigFailedJobs() }.getOrDefault(0)
            val message = if (queued > 0) {
                "${provider.displayName} saved — processing $queued queued job(s)"
            } else {
                "${provider.displayName} settings saved & applied"
            }
            _doneEvents.tryEmit(message)
        }
    }

    fun clearGeminiTestResult() {
        _ops.update { it.copy(geminiTestResult = null) }
    }

    /**
     * Stores the chosen model at once and clears the test badge, which described the previous
     * model.
     */
    fun selectModelChip(provider: AiProvider, modelName: String) {
        securePreferences.setProviderModelName(provider, modelName)
        _ops.update { it.copy(geminiTestResult = null) }
    }

    /**
     * Saves the typed settings, then lists models through geminiRepository, which reads them back
     * from preferences. The list is tagged with the provider so that setAiProvider and
     * setGeminiTier know whose list it is. An empty successful result is stored with an error text
     * and no snackbar. A failure keeps the previous list and only sets the error.
     */
    fun fetchAvailableModels(
        provider: AiProvider,
        apiKey: String,
        modelName: String,
        localBaseUrl: String,
    ) {
        if (_ops.value.isFetchingModels) return
        saveAiSettings(provider, apiKey, modelName, localBaseUrl, showFeedback = false)
        viewModelScope.launch {
            _ops.update { it.copy(isFetchingModels = true, fetchModelsError = null) }
            try {
                geminiRepository.fetchAvailableModels()
                    .onSuccess { models ->
                        _ops.update {
                            it.copy(
                                fetchedModels = models,
                                fetchedModelsForProvider = provider,
                                fetchModelsError = if (models.isEmpty()) {
                                    "No compatible multimodal models returned for ${provider.displayName}."
                                } else {
                                    null
                                },
                            )
                        }
                        if (models.isNotEmpty()) {
                            _snackbarMessages.tryEmit("Loaded ${models.size} ${provider.displayName} model(s)")
                        }
                    }
                    .onFailure { error ->
                        val message = error.message ?: "Could not fetch models"
                        _ops.update { it.copy(fetchModelsError = message) }
                    }
            } finally {
                _ops.update { it.copy(isFetchingModels = false) }
            }
        }
    }

    /**
     * Saves the settings, then calls testConnection. When the error is a GeminiApiException, its
     * free-tier block flag and technical detail are copied into the badge. Other errors leave the
     * flag false and the detail null.
     */
    fun testAiConnection(
        provider: AiProvider,
        apiKey: String,
        modelName: String,
        localBaseUrl: String,
    ) {
        if (_ops.value.isTestingGemini) return
        saveAiSettings(provider, apiKey, modelName, localBaseUrl, showFeedback = false)
        viewModelScope.launch {
            _ops.update { it.copy(isTestingGemini = true, geminiTestResult = null) }
            try {
                geminiRepository.testConnection()
                    .onSuccess { result ->
                        _ops.update {
                            it.copy(
                                geminiTestResult = ConnectionBadgeState(
                                    success = true,
                                    message = result.message,
                                ),
                            )
                        }
                    }
                    .onFailure { error ->
                        val geminiError = error as? GeminiApiException
                        _ops.update {
                            it.copy(
                                geminiTestResult = ConnectionBadgeState(
                                    success = false,
                                    message = error.message ?: "Connection failed",
                                    isFreeTierModelBlocked = geminiError?.isFreeTierModelBlocked() == true,
                                    technicalDetail = geminiError?.technicalDetail,
                                ),
                            )
                        }
                    }
            } finally {
                _ops.update { it.copy(isTestingGemini = false) }
            }
        }
    }

    /**
     * The snackbar shows the code after CurrencyConfig normalization, not the raw input.
     */
    fun setDefaultCurrency(code: String) {
        securePreferences.setDefaultCurrency(code)
        _snackbarMessages.tryEmit("Default currency set to ${CurrencyConfig.normalizeCode(code)}")
    }

    /**
     * Accepts a trimmed, finite, non-negative number. " 1500 " becomes 1500.0, while "-3" and
     * "abc" are rejected. "NaN" and "Infinity" parse to a Double, so the extra checks are what
     * reject them. The setting is saved before the item high-value flags are recomputed, and the
     * message then formats the amount in the default currency.
     */
    fun updateHighValueThreshold(rawInput: String) {
        val parsed = rawInput.trim().toDoubleOrNull()
        if (parsed == null || parsed.isNaN() || parsed.isInfinite() || parsed < 0) {
            _snackbarMessages.tryEmit("Enter a valid non-negative threshold amount")
            return
        }
        viewModelScope.launch {
            securePreferences.setHighValueThreshold(parsed)
            inventoryRepository.recomputeHighValueFlags(parsed)
            val currency = securePreferences.currentSettings.defaultCurrency
            _snackbarMessages.tryEmit(
                "High-value threshold updated to ${Formatters.formatCurrency(parsed, currency)}",
            )
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        securePreferences.setThemeMode(mode)
    }

    fun setAutoCropObjects(enabled: Boolean) {
        securePreferences.setAutoCropObjects(enabled)
        _snackbarMessages.tryEmit(
            if (enabled) "Auto-zoom & crop enabled" else "Auto-zoom & crop disabled",
        )
    }

    /**
     * Only queues the work. The snackbar confirms that the refresh was queued, not that it
     * finished.
     */
    fun refreshAllPricesNow() {
        inventoryRepository.enqueueRefreshAllPrices()
        _snackbarMessages.tryEmit("Price refresh queued for all approved items")
    }

    /**
     * If an update is already known, its dialog is reopened instead of checking again; otherwise a
     * manual check starts.
     */
    fun checkForUpdates() {
        val available = updateManager.state.value.availableUpdate
        if (available?.isUpdateAvailable == true) {
            updateManager.openUpdateDialog()
        } else {
            updateManager.checkForUpdates(manual = true)
        }
    }

    fun downloadUpdate() {
        updateManager.downloadAndInstall()
    }

    /**
     * Builds this view model from the shared AppContainer. A request for any other class throws
     * IllegalArgumentException.
     */
    class Factory(
        private val container: AppContainer,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(SettingsExportViewModel::class.java)) {
                return SettingsExportViewModel(container) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
