/*
 * Runs the in-app update flow: a version check through the update checker, an optional dialog, an
 * APK download with progress, and the installer launch. All screen-visible state lives in one
 * StateFlow, and one-off messages go out on a SharedFlow. A download needs availableUpdate, which
 * only a successful check sets, and an install needs downloadedApkFile, which only a successful
 * download sets. When install permission is missing, installPermissionRequired is set, and
 * onHostResumed finishes the install once the permission has been granted.
 */
package com.privovik.vaultlens.data.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdateManager(
    private val updateChecker: VaultLensUpdateChecker
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later checks and
     * downloads can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()
    /**
     * With 8 extra buffer slots, tryEmit succeeds without suspending until 8 messages are waiting
     * on slow collectors; past that it returns false and the message is lost.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()
    /**
     * Limits automatic checks to one per manager instance; manual checks ignore it.
     */
    @Volatile
    private var didAutoCheckThisSession = false

    fun checkForUpdates(manual: Boolean) {
        if (_state.value.isChecking) return
        if (!manual && didAutoCheckThisSession) return
        // Set before the check runs, so a failed automatic check is not retried automatically.
        if (!manual) didAutoCheckThisSession = true
        scope.launch {
            _state.update { current ->
                current.copy(
                    isChecking = true,
                    statusMessage = if (manual) "Checking for updates..." else current.statusMessage
                )
            }
            // The catch handles exceptions thrown directly by checkForUpdates, and onFailure
            // handles a failed Result; both build the same message shape.
            try {
                updateChecker.checkForUpdates()
                    .onSuccess { info ->
                        val nowMs = System.currentTimeMillis()
                        // A found update opens the dialog even when the check was automatic.
                        if (info.isUpdateAvailable) {
                            _state.update {
                                it.copy(
                                    isChecking = false,
                                    availableUpdate = info,
                                    showDialog = true,
                                    statusMessage = "Update available: v${info.versionName}",
                                    lastCheckedAt = nowMs
                                )
                            }
                        } else {
                            val msg = "You are on the latest version (v${info.currentVersionName})"
                            _state.update {
                                it.copy(
                                    isChecking = false,
                                    availableUpdate = null,
                                    showDialog = false,
                                    statusMessage = msg,
                                    lastCheckedAt = nowMs
                                )
                            }
                            // Only a manual check reports "up to date" as an event; an automatic
                            // one just updates the status.
                            if (manual) _events.tryEmit(msg)
                        }
                    }
                    .onFailure { e ->
                        val msg = e.message ?: "check internet connection"
                        // A failure with a null message yields "Update check failed: check
                        // internet connection".
                        val errMsg = "Update check failed: $msg"
                        _state.update {
                            it.copy(
                                isChecking = false,
                                statusMessage = if (manual) errMsg else it.statusMessage
                            )
                        }
                        if (manual) _events.tryEmit(errMsg)
                    }
            } catch (e: Exception) {
                val errMsg = "Update check failed: ${e.message ?: "unknown error"}"
                _state.update {
                    it.copy(
                        isChecking = false,
                        statusMessage = if (manual) errMsg else it.statusMessage
                    )
                }
                if (manual) _events.tryEmit(errMsg)
            }
        }
    }

    /**
     * Reuses a cached update if there is one; otherwise it runs a manual check, and that check
     * opens the dialog if it finds an update.
     */
    fun openUpdateDialog() {
        if (_state.value.availableUpdate != null) {
            _state.update { it.copy(showDialog = true) }
        } else {
            checkForUpdates(manual = true)
        }
    }

    /**
     * The dialog stays open while a download is running.
     */
    fun dismissDialog() {
        if (_state.value.isDownloading) return
        _state.update { it.copy(showDialog = false) }
    }

    fun downloadAndInstall() {
        // The update is captured here, so later state changes do not alter the URLs used by this
        // download.
        val update = _state.value.availableUpdate ?: return
        if (_state.value.isDownloading) return
        scope.launch {
            _state.update {
                it.copy(
                    isDownloading = true,
                    downloadProgressPercent = 0,
                    installPermissionRequired = false
                )
            }
            try {
                // Progress is clamped, so a reported 130 shows as 100 and -5 shows as 0.
                val result = updateChecker.downloadApk(update.apkUrl, update.lanApkUrl) { percent ->
                    _state.update { it.copy(downloadProgressPercent = percent.coerceIn(0, 100)) }
                }
                result
                    .onSuccess { apk ->
                        _state.update {
                            it.copy(
                                isDownloading = false,
                                downloadedApkFile = apk,
                                downloadProgressPercent = 100
                            )
                        }
                        // The dialog closes only when the installer launches; without permission,
                        // the flag is set for retryInstallDownloadedApk or onHostResumed to act
                        // on.
                        if (updateChecker.canRequestPackageInstalls()) {
                            updateChecker.installApk(apk)
                                .onSuccess { _state.update { s -> s.copy(showDialog = false) } }
                                .onFailure { e -> _events.tryEmit("Could not launch installer: ${e.message ?: "unknown error"}") }
                        } else {
                            _state.update { it.copy(installPermissionRequired = true) }
                        }
                    }
                    .onFailure { e ->
                        _state.update { it.copy(isDownloading = false) }
                        // The download flag is already cleared above, so the user can start the
                        // download again.
                        _events.tryEmit("Download failed: ${e.message ?: "unknown error"}")
                    }
            } catch (e: Exception) {
                _state.update { it.copy(isDownloading = false) }
                _events.tryEmit("Download failed: ${e.message ?: "unknown error"}")
            }
        }
    }

    fun openInstallUnknownAppsSettings() {
        // runCatching turns any exception from the launch into an event message instead of a
        // crash.
        runCatching { updateChecker.launchInstallUnknownAppsSettings() }
            .onFailure { e -> _events.tryEmit("Could not open install settings: ${e.message ?: "error"}") }
    }

    /**
     * If permission is still missing, this sets the flag and opens settings, so onHostResumed can
     * finish the install on return.
     */
    fun retryInstallDownloadedApk() {
        val apk = _state.value.downloadedApkFile ?: return
        if (!updateChecker.canRequestPackageInstalls()) {
            _state.update { it.copy(installPermissionRequired = true) }
            openInstallUnknownAppsSettings()
            return
        }
        updateChecker.installApk(apk)
            .onSuccess { _state.update { it.copy(showDialog = false, installPermissionRequired = false) } }
            .onFailure { e -> _events.tryEmit("Install failed: ${e.message ?: "unknown error"}") }
    }

    fun onHostResumed() {
        val current = _state.value
        val apk = current.downloadedApkFile ?: return
        // Installs only when an earlier attempt stopped for lack of permission.
        if (!current.installPermissionRequired) return
        if (!updateChecker.canRequestPackageInstalls()) return
        // The flag is cleared before installApk, so a later resume does not launch the installer a
        // second time.
        _state.update { it.copy(installPermissionRequired = false) }
        updateChecker.installApk(apk)
            .onSuccess { _state.update { s -> s.copy(showDialog = false) } }
            .onFailure { e -> _events.tryEmit("Install failed: ${e.message ?: "unknown error"}") }
    }

    fun openPortalInBrowser() {
        // Browser failures become an event message, not an exception.
        runCatching { updateChecker.openPortalInBrowser() }
            .onFailure { e -> _events.tryEmit("Could not open browser: ${e.message ?: "error"}") }
    }
}
