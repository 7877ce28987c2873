/*
 * Reads the search query from CatalogUiState and shows an IconButton running ClearSearchAction
 * while the query is non-empty.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Trailing icon emits a close button when a non-empty query is entered.
 */
internal class SearchTrailingIcon(
    private val state: State<CatalogUiState>,
    private val viewModel: CatalogViewModel
) {
    @Composable
    operator fun invoke() {
        // This uses isNotEmpty, unlike the filter checks that use isNotBlank, so a whitespace-only
        // query still shows the clear button.
        if (state.value.searchQuery.isNotEmpty()) {
            IconButton(onClick = ClearSearchAction(viewModel)) {
                Icon(Icons.Default.Close, contentDescription = "Clear search")
            }
        }
    }
}
