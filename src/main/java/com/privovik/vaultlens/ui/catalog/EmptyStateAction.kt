package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

/**
 * Clears filters when the list is filtered, otherwise opens the add-item dialog.
 */
internal class EmptyStateAction(
    private val isFiltered: Boolean,
    private val viewModel: CatalogViewModel,
    private val showAddItemDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // isFiltered is fixed when the action is built, so it reflects the state of the
        // composition that created it.
        if (isFiltered) {
            viewModel.clearAllFilters()
        } else {
            showAddItemDialog.value = true
        }
    }
}
