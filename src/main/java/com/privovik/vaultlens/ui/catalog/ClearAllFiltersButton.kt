/*
 * Wraps a Material 3 TextButton, labelled with the labelMedium style, whose click runs
 * ClearAllFiltersAction to call the view model's clearAllFilters.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Text button that clears all active filters.
 */
internal class ClearAllFiltersButton(
    private val viewModel: CatalogViewModel
) {
    @Composable
    operator fun invoke() {
        // A new action object is created on each recomposition and holds only the view model
        // reference.
        TextButton(onClick = ClearAllFiltersAction(viewModel)) {
            Text("Clear All Filters", style = MaterialTheme.typography.labelMedium)
        }
    }
}
