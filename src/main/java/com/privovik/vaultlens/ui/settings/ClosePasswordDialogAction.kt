package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Counterpart of ShowBackupPasswordDialogAction: only ever sets false.
 */
internal class ClosePasswordDialogAction(
    private val showBackupPasswordDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBackupPasswordDialog.value = false
    }
}
