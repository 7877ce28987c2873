/*
 * Starts an offsite backup by reading six Compose states at call time and handing their current
 * strings to the view model.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class RunOffsiteBackupNowAction(
    private val viewModel: SettingsExportViewModel,
    private val remoteEndpoint: MutableState<String>,
    private val remoteBucketOrPath: MutableState<String>,
    private val remoteRegion: MutableState<String>,
    private val remoteAccessKey: MutableState<String>,
    private val remoteSecretKey: MutableState<String>,
    private val backupPassphrase: MutableState<String>,
) : () -> Unit {
    /**
     * The states are read on each invoke, so edits made after this object was built are still
     * sent.
     */
    override fun invoke() {
        // Arguments are positional Strings, so their order must match runOffsiteBackupNow's
        // parameters because a swap would still compile.
        viewModel.runOffsiteBackupNow(
            remoteEndpoint.value,
            remoteBucketOrPath.value,
            remoteRegion.value,
            remoteAccessKey.value,
            remoteSecretKey.value,
            backupPassphrase.value,
        )
    }
}
