package com.privovik.vaultlens.ui.settings

/**
 * Starts downloading and installing the update the last check found.
 */
internal class DownloadUpdateAction(private val viewModel: SettingsExportViewModel) : () -> Unit {
    override fun invoke() { viewModel.downloadUpdate() }
}
