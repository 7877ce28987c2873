/*
 * Adapts refreshAllPricesNow on the view model into a no-argument callback object.
 */
package com.privovik.vaultlens.ui.settings

internal class RefreshAllPricesReference(private val viewModel: SettingsExportViewModel) : () -> Unit {
    override fun invoke() { viewModel.refreshAllPricesNow() }
}
