/*
 * Callable that empties the shared warranty-expiry state by setting it to null.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class ClearWarrantyDate(
    private val warrantyExpiresAt: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        warrantyExpiresAt.value = null
    }
}
