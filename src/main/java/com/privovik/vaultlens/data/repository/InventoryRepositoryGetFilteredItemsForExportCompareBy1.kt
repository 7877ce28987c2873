package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlin.comparisons.compareValues

class InventoryRepositoryGetFilteredItemsForExportCompareBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // The cast fails with ClassCastException for elements that are not ItemWithMedia.
        val av = ((a as ItemWithMedia).locationPath)
        val bv = ((b as ItemWithMedia).locationPath)
        // Null location paths sort before non-null ones.
        return compareValues(av, bv)
    }
}
