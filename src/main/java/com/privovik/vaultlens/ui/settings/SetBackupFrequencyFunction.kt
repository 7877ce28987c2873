package com.privovik.vaultlens.ui.settings

import com.privovik.vaultlens.domain.model.BackupFrequency

internal class SetBackupFrequencyFunction(
    private val viewModel: SettingsExportViewModel,
) : (BackupFrequency) -> Unit {
    override fun invoke(p1: BackupFrequency) {
        // Forwards the chosen frequency unchanged; nothing is filtered or checked here.
        viewModel.setBackupFrequency(p1)
    }
}
