/*
 * Forwards each chosen backup frequency to the view model unchanged, serving as a typed callback.
 */
package com.privovik.vaultlens.ui.settings

import com.privovik.vaultlens.domain.model.BackupFrequency

internal class SetBackupFrequencyFunction(
    private val viewModel: SettingsExportViewModel,
) : (BackupFrequency) -> Unit {
    override fun invoke(frequency: BackupFrequency) {
        viewModel.setBackupFrequency(frequency)
    }
}
