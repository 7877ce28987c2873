/*
 * Click handler that resets the shared search query to an empty string, which hides the clear
 * button.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

internal class ExistingItemPickerSheetClearSearch(
    private val searchQuery: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        searchQuery.value = ""
    }
}
