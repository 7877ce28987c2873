/*
 * A reusable click handler that only raises the shared move-location flag; it never lowers it.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

// Opens the move-location dialog.
internal class ShowMoveLocationDialogAction(
    val showMoveLocationDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoveLocationDialog.value = true
    }
}
