package com.privovik.vaultlens.ui.capture

import com.privovik.vaultlens.domain.model.ItemWithMedia

// List key for each catalog item: its id.
internal object ExistingItemPickerSheetItemKey : Function1<ItemWithMedia, Any> {
    override fun invoke(itemWithMedia: ItemWithMedia): Any {
        // Item ids must be distinct, because list keys must not repeat.
        return itemWithMedia.item.id
    }
}
