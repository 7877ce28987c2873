/*
 * Opens the warranty picker by setting the shared active-picker state to WARRANTY_EXPIRY.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class OpenWarrantyDatePicker(
    private val activeDatePicker: MutableState<EditDateField?>,
) : () -> Unit {
    override fun invoke() {
        activeDatePicker.value = EditDateField.WARRANTY_EXPIRY
    }
}
