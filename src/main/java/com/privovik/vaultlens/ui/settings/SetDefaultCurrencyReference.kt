/*
 * Passes each currency string it receives unchanged to the view model's setDefaultCurrency.
 */
package com.privovik.vaultlens.ui.settings

internal class SetDefaultCurrencyReference(private val viewModel: SettingsExportViewModel) : (String) -> Unit {
    override fun invoke(currency: String) { viewModel.setDefaultCurrency(currency) }
}
