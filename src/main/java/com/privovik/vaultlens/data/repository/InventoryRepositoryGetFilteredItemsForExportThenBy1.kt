package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlin.comparisons.compareValues

class InventoryRepositoryGetFilteredItemsForExportThenBy1<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        // The item name only breaks ties left by the previous comparator; null names sort first.
        return if (previousCompare != 0) previousCompare else {
        val av = ((a as ItemWithMedia).item.name)
        val bv = ((b as ItemWithMedia).item.name)
        compareValues(av, bv)
        }
    }
}
