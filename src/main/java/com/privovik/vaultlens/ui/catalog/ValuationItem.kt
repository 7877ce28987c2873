/*
 * Draws the valuation card for one item in a lazy list. It shows the refreshing flag from the UI
 * state, sends refresh taps to the view model and opens links through the platform URI handler.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler

import com.privovik.vaultlens.data.local.ItemEntity

class ValuationItem(
    private val item: ItemEntity,
    private val state: State<ItemDetailUiState>,
    private val viewModel: ItemDetailViewModel,
    private val uriHandler: UriHandler
) {
    /**
     * isRefreshing is read from state.value during composition, so the card updates when a refresh
     * starts or ends. Both action objects are rebuilt on every recomposition.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = ValuationCard(
        item = item,
        isRefreshing = state.value.isRefreshingPrice,
        onRefreshClick = RefreshPriceAction(viewModel),
        onOpenUri = OpenUriAction(scope, uriHandler)
    )
}
