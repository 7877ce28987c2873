/*
 * Sets the shared Boolean state to true; calling it while already true changes nothing.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowBackupPasswordDialogAction(
    private val showBackupPasswordDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBackupPasswordDialog.value = true
    }
}
