/*
 * Adapts checkForUpdates on the view model into a no-argument callback object.
 */
package com.privovik.vaultlens.ui.settings

internal class CheckForUpdatesReference(private val viewModel: SettingsExportViewModel) : () -> Unit {
    override fun invoke() { viewModel.checkForUpdates() }
}
