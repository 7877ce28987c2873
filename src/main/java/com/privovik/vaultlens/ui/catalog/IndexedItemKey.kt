package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.domain.model.ItemWithMedia

/**
 * Resolves the key of the item at the given index.
 */
class IndexedItemKey(
    private val key: (ItemWithMedia) -> Any,
    private val items: List<ItemWithMedia>
) : (Int) -> Any {
    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
