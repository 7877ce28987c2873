/*
 * Passes FilterChipsRow the two toggle flags, the selected category and the available categories
 * from CatalogUiState. Each chip callback is wired to a small function object that forwards to the
 * matching CatalogViewModel method.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Row showing quick filter toggles (Category, High Value, Scheduled Riders).
 */
internal class FilterChipsItem(
    private val state: State<CatalogUiState>,
    private val viewModel: CatalogViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading state.value inside this composable ties it to CatalogUiState changes, so the
        // chips show the view model's latest values.
        FilterChipsRow(
            highValueOnly = state.value.highValueOnly,
            scheduledOnly = state.value.scheduledRidersOnly,
            selectedCategory = state.value.selectedCategory,
            categories = state.value.availableCategories,
            onToggleHighValue = ToggleHighValueOnly(viewModel),
            onToggleRiders = ToggleScheduledRidersOnly(viewModel),
            onCategoryClick = SelectCategory(viewModel)
        )
    }
}
