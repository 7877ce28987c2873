/*
 * Orders by the wrapped comparator and uses item names as a tie-breaker only when it returns 0, so
 * this can be chained onto any existing ordering.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlin.comparisons.compareValues

class ThenByItemNameComparator(private val previous: Comparator<ItemWithMedia>) : Comparator<ItemWithMedia> {
    override fun compare(a: ItemWithMedia, b: ItemWithMedia): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else {
        val av = a.item.name
        val bv = b.item.name
        compareValues(av, bv)
        }
    }
}
