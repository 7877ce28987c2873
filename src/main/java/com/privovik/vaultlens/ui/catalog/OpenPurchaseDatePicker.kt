/*
 * Opens the purchase-date picker by setting the shared active-picker state to PURCHASE_DATE.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class OpenPurchaseDatePicker(
    private val activeDatePicker: MutableState<EditDateField?>,
) : () -> Unit {
    override fun invoke() {
        activeDatePicker.value = EditDateField.PURCHASE_DATE
    }
}
