package com.privovik.vaultlens.ui.settings

/**
 * Every invocation calls checkForUpdates, so repeated taps each reach it.
 */
private class CheckForUpdatesReference(private val viewModel: SettingsExportViewModel) : () -> Unit {
    override fun invoke() { viewModel.checkForUpdates() }
}
