/*
 * Used as FilterChipsRow's onToggleRiders callback; each call delegates to the view model's
 * toggle.
 */
package com.privovik.vaultlens.ui.catalog

/**
 * Toggles the scheduled-riders-only filter.
 */
internal class ToggleScheduledRidersOnly(
    private val viewModel: CatalogViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleScheduledRidersOnly()
    }
}
