package com.privovik.vaultlens.ui.catalog

/**
 * Clears all active catalog filters.
 */
internal class ClearAllFiltersAction(
    private val viewModel: CatalogViewModel
) : () -> Unit {
    override fun invoke() {
        // Makes the same call as the filtered empty-state action, so both routes reset filters
        // alike.
        viewModel.clearAllFilters()
    }
}
