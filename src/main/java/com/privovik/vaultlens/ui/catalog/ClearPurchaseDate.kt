/*
 * Callable that empties the shared purchase-date state by setting it to null.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class ClearPurchaseDate(
    private val purchaseDateMillis: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        purchaseDateMillis.value = null
    }
}
