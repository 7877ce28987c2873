/*
 * Tests the remote connection using the current strings of six Compose states, including the
 * backup passphrase, read at call time.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class TestRemoteConnectionAction(
    private val viewModel: SettingsExportViewModel,
    private val remoteEndpoint: MutableState<String>,
    private val remoteBucketOrPath: MutableState<String>,
    private val remoteRegion: MutableState<String>,
    private val remoteAccessKey: MutableState<String>,
    private val remoteSecretKey: MutableState<String>,
    private val backupPassphrase: MutableState<String>,
) : () -> Unit {
    /**
     * Values are read per invoke, and these positional Strings must follow testRemoteConnection's
     * parameter order, since a swap would compile.
     */
    override fun invoke() {
        viewModel.testRemoteConnection(
            remoteEndpoint.value,
            remoteBucketOrPath.value,
            remoteRegion.value,
            remoteAccessKey.value,
            remoteSecretKey.value,
            backupPassphrase.value,
        )
    }
}
