/*
 * Maps a list index to the key that the supplied function gives for the item at that index.
 */
package com.privovik.vaultlens.ui.review

import com.privovik.vaultlens.domain.model.ItemWithMedia

internal class MergeTargetKeyLookup(
    private val key: (ItemWithMedia) -> Any,
    private val items: List<ItemWithMedia>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
