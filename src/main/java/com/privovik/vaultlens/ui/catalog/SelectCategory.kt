package com.privovik.vaultlens.ui.catalog

/**
 * Selects the chosen category in the catalog filter.
 */
internal class SelectCategory(
    private val viewModel: CatalogViewModel
) : (String) -> Unit {
    /**
     * Passes the clicked category string unchanged; the view model decides what selecting it does.
     */
    override fun invoke(category: String) {
        viewModel.selectCategory(category)
    }
}
