/*
 * Builds the catalog's empty-state card from the current CatalogUiState. It works out one flag for
 * whether any filter is active, and that flag picks the title, message and button text.
 * EmptyStateAction gets the same flag, so the button clears filters or opens the add-item dialog
 * to match its wording.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.privovik.vaultlens.ui.components.EmptyStateCard

/**
 * Renders the EmptyStateCard, worded for a filtered or an unfiltered catalog.
 */
internal class EmptyStateItem(
    private val state: State<CatalogUiState>,
    private val viewModel: CatalogViewModel,
    private val showAddItemDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Any one of four conditions makes the list count as filtered. A whitespace-only query
        // does not count because isNotBlank is used: a query of "  " with no chips set gives the
        // unfiltered wording. ItemsSectionHeader uses the same test, so change both together.
        val isFiltered = state.value.searchQuery.isNotBlank() ||
                state.value.highValueOnly ||
                state.value.scheduledRidersOnly ||
                state.value.selectedCategory != null
        EmptyStateCard(
            icon = Icons.Default.Inventory2,
            title = if (isFiltered) "No matching items" else "No cataloged items here",
            message = if (isFiltered)
                "Try clearing your search or filter chips to view more items."
            else
                "Use the Quick Capture button to scan items with Gemini AI, or add one manually.",
            actionText = if (isFiltered) "Clear Filters" else "Add Item Manually",
            onAction = EmptyStateAction(isFiltered, viewModel, showAddItemDialog)
        )
    }
}
