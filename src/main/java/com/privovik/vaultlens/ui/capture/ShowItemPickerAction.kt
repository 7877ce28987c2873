/*
 * Callback that requests the item picker sheet by setting its shared visibility flag to true.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

internal class ShowItemPickerAction(
    private val showItemPickerSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showItemPickerSheet.value = true
    }
}
