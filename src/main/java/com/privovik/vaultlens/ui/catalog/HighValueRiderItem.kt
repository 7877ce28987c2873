/*
 * Draws the high-value rider card for one item in a lazy list, reading the threshold and default
 * currency from the detail UI state and sending rider toggles to the view model.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.privovik.vaultlens.data.local.ItemEntity

class HighValueRiderItem(
    private val item: ItemEntity,
    private val state: State<ItemDetailUiState>,
    private val viewModel: ItemDetailViewModel
) {
    /**
     * Reading state.value here makes this card recompose whenever the threshold or currency
     * changes, and a new SetScheduledRiderAction is built on each recomposition.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = HighValueRiderCard(
        item = item,
        threshold = state.value.highValueThreshold,
        defaultCurrency = state.value.defaultCurrency,
        onSetScheduledRider = SetScheduledRiderAction(viewModel)
    )
}
