package com.privovik.vaultlens.ui.catalog

/**
 * Passes each edit of the search field to the view model.
 */
internal class SearchQueryChanged(
    private val viewModel: CatalogViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateSearchQuery(query)
    }
}
