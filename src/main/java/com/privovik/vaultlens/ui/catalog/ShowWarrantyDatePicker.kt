/*
 * Callback that opens the warranty date picker by setting its visibility flag to true.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

class ShowWarrantyDatePicker(
    private val showWarrantyDatePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWarrantyDatePicker.value = true
    }
}
