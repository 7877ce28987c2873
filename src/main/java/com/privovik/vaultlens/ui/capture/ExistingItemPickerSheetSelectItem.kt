/*
 * Binds one catalog item to the selection callback, so a click handler with no parameters can
 * report which item was chosen.
 */
package com.privovik.vaultlens.ui.capture

import com.privovik.vaultlens.domain.model.ItemWithMedia

internal class ExistingItemPickerSheetSelectItem(
    private val onSelectItem: (ItemWithMedia) -> Unit,
    private val itemWithMedia: ItemWithMedia
) : Function0<Unit> {
    override fun invoke() {
        onSelectItem(itemWithMedia)
    }
}
