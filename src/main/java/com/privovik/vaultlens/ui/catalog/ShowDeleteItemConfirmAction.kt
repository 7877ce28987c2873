/*
 * Sets the wrapped flag to true when invoked, serving as a no-argument callback.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

// Opens the delete-item confirmation.
private class ShowDeleteItemConfirmAction(
    val showDeleteItemConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteItemConfirm.value = true
    }
}
