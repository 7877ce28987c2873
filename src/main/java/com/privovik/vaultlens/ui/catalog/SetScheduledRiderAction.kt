/*
 * Callback that passes the scheduled-rider toggle value to the view model.
 */
package com.privovik.vaultlens.ui.catalog

class SetScheduledRiderAction(
    private val viewModel: ItemDetailViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setScheduledRider(value)
}
