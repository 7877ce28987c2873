package com.privovik.vaultlens.ui.settings

/**
 * Runs the off-site backup now with the saved targets and passphrase, as the scheduled backup
 * does, rather than with the text currently typed in the fields.
 */
internal class BackupNowAction(
    private val viewModel: SettingsExportViewModel,
) : () -> Unit {
    override fun invoke() {
        val saved = viewModel.uiState.value.settings
        viewModel.runOffsiteBackupNow(
            saved.remoteEndpointUrl,
            saved.remoteBucketOrPath,
            saved.remoteRegion,
            saved.remoteAccessKeyOrUser,
            saved.remoteSecretKeyOrPass,
            saved.backupPassphrase,
        )
    }
}
