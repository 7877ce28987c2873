/*
 * Price text callback: each edit goes through filterDecimalInput, and only the result is stored.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class PurchasePriceInputHandler(
    private val purchasePriceText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        purchasePriceText.value = filterDecimalInput(newValue)
    }
}
