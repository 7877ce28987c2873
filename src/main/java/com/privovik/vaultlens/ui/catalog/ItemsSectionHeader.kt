/*
 * Titles the items section with the filtered item count from CatalogUiState. A
 * ClearAllFiltersButton is attached only while a filter is active.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.privovik.vaultlens.ui.components.SectionHeader

/**
 * Section header showing the filtered item count, with a "Clear All Filters" action while filters are active.
 */
internal class ItemsSectionHeader(
    private val state: State<CatalogUiState>,
    private val viewModel: CatalogViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This is the same four-part test as EmptyStateItem, and whitespace-only queries are
        // ignored. With no filter active, actions is null and SectionHeader gets no action
        // content.
        val hasActiveFilters = state.value.searchQuery.isNotBlank() ||
                state.value.highValueOnly ||
                state.value.scheduledRidersOnly ||
                state.value.selectedCategory != null
        SectionHeader(
            title = "Items (${state.value.filteredItems.size})",
            actions = if (hasActiveFilters) {
                { ClearAllFiltersButton(viewModel)() }
            } else null
        )
    }
}
