/*
 * Saves the remote and backup settings by reading six Compose states at call time and passing
 * their current strings to the view model's save method.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class SaveRemoteAndBackupConfigAction(
    private val viewModel: SettingsExportViewModel,
    private val remoteEndpoint: MutableState<String>,
    private val remoteBucketOrPath: MutableState<String>,
    private val remoteRegion: MutableState<String>,
    private val remoteAccessKey: MutableState<String>,
    private val remoteSecretKey: MutableState<String>,
    private val backupPassphrase: MutableState<String>,
) : () -> Unit {
    /**
     * Reading .value here rather than at construction means the latest edits are saved, and all
     * six positional Strings must keep saveRemoteAndBackupConfig's parameter order.
     */
    override fun invoke() {
        // The last parameter of saveRemoteAndBackupConfig keeps its default value.
        viewModel.saveRemoteAndBackupConfig(
            remoteEndpoint.value,
            remoteBucketOrPath.value,
            remoteRegion.value,
            remoteAccessKey.value,
            remoteSecretKey.value,
            backupPassphrase.value,
        )
    }
}
