/*
 * Callback that clears the item's warranty expiry by passing null to the view model.
 */
package com.privovik.vaultlens.ui.catalog

class ClearWarrantyExpiry(
    private val viewModel: ItemDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.setWarrantyExpiry(null)
}
