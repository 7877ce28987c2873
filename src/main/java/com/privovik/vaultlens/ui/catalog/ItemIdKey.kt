package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.domain.model.ItemWithMedia

/**
 * Uses the item's id as the LazyColumn key.
 */
internal object ItemIdKey : (ItemWithMedia) -> Any {
    /**
     * Ids must be unique within the list, because LazyColumn rejects duplicate keys.
     */
    override fun invoke(entry: ItemWithMedia): Any = entry.item.id
}
