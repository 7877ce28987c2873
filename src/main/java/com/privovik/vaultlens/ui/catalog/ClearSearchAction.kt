package com.privovik.vaultlens.ui.catalog

/**
 * Empties the search query; the other filters stay as they are.
 */
internal class ClearSearchAction(
    private val viewModel: CatalogViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.updateSearchQuery("")
    }
}
