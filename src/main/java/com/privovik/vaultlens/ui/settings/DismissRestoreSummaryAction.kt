/*
 * Wraps the view model's restore-summary dismissal as a no-argument callback object.
 */
package com.privovik.vaultlens.ui.settings

internal class DismissRestoreSummaryAction(
    private val viewModel: SettingsExportViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRestoreSummary()
    }
}
