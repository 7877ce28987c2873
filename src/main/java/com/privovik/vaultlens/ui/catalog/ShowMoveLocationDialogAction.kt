package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

// Opens the move-location dialog.
internal class MoveLocationDialogToggle(
    val showMoveLocationDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoveLocationDialog.value = true
    }
}
