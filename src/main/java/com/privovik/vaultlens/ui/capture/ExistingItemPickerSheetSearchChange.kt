/*
 * Text-change callback that copies each new value from the search field into the shared query
 * state.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

internal class ExistingItemPickerSheetSearchChange(
    private val searchQuery: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
