/*
 * Clears the saved SAF backup tree by setting the view model's URI to null.
 */
package com.privovik.vaultlens.ui.settings

internal class ClearSafBackupTreeAction(
    private val viewModel: SettingsExportViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.setSafBackupTreeUri(null)
    }
}
