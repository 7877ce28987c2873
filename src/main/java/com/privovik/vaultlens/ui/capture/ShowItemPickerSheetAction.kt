/*
 * Callback that sets the shared item picker sheet visibility flag to true, the same effect as
 * ShowItemPickerAction.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

internal class ShowItemPickerSheetAction(
    private val showItemPickerSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showItemPickerSheet.value = true
    }
}
