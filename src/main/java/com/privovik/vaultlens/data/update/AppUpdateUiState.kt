/*
 * Holds one immutable snapshot of the app-update flow, covering checking, the dialog, download
 * progress, the downloaded file and install permission; the defaults describe an idle, unchecked
 * state.
 */
package com.privovik.vaultlens.data.update

import java.io.File

data class AppUpdateUiState(
    val isChecking: Boolean = false,
    val availableUpdate: VaultLensUpdateChecker.UpdateInfo? = null,
    val showDialog: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadProgressPercent: Int = 0,
    val downloadedApkFile: File? = null,
    val installPermissionRequired: Boolean = false,
    val statusMessage: String? = null,
    val lastCheckedAt: Long? = null
)
