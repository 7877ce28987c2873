/*
 * Callback that asks the view model to refresh the item's price now.
 */
package com.privovik.vaultlens.ui.catalog

class RefreshPriceAction(
    private val viewModel: ItemDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refreshPriceNow()
}
