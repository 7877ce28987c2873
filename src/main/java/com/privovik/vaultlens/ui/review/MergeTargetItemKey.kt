/*
 * Uses an item's id as its key, so equal ids give equal keys.
 */
package com.privovik.vaultlens.ui.review

import com.privovik.vaultlens.domain.model.ItemWithMedia

internal object MergeTargetItemKey : (ItemWithMedia) -> Any {
    override fun invoke(it: ItemWithMedia): Any = it.item.id
}
