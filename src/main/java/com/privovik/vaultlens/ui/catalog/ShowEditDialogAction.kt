/*
 * Sets the edit-dialog flag to true when invoked, usable as a plain callback.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

// Opens the edit-item dialog.
internal class ShowEditDialogAction(
    val showEditDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditDialog.value = true
    }
}
