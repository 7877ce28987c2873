/*
 * Used as FilterChipsRow's onToggleHighValue callback; each call forwards to the view model.
 */
package com.privovik.vaultlens.ui.catalog

/**
 * Toggles the high-value-only filter.
 */
internal class ToggleHighValueOnly(
    private val viewModel: CatalogViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleHighValueOnly()
    }
}
