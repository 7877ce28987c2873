/*
 * Shows a single-line outlined search field whose text always comes from
 * CatalogUiState.searchQuery. Each edit goes to SearchQueryChanged, and the field shows new text
 * only after the view model updates that state. SearchTrailingIcon supplies the clear button.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders a standard text input bound to the catalog's search query string.
 */
internal class SearchFieldItem(
    private val state: State<CatalogUiState>,
    private val viewModel: CatalogViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading state.value here ties this composable to state changes. If the view model did
        // not apply an edit, the field would keep showing the old query.
        val searchQuery = state.value.searchQuery
        OutlinedTextField(
            value = searchQuery,
            onValueChange = SearchQueryChanged(viewModel),
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search Items") },
            leadingIcon = {
                Icon(imageVector = Icons.Default.Search, contentDescription = "Search")
            },
            trailingIcon = { SearchTrailingIcon(state, viewModel)() },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
    }
}
