/*
 * Orders items by their item's totalReplacementValue from highest to lowest.
 */
package com.privovik.vaultlens.data.export

import com.privovik.vaultlens.domain.model.ItemWithMedia

internal object ReplacementValueDescending : Comparator<ItemWithMedia> {
    override fun compare(
        a: ItemWithMedia,
        b: ItemWithMedia
    ): Int {
        // Comparing b against a, rather than a against b, reverses natural order, so 900 sorts
        // before 250.
        return b.item.totalReplacementValue.compareTo(a.item.totalReplacementValue)
    }
}
