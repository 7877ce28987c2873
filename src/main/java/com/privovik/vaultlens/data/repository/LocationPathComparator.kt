package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlin.comparisons.compareValues

class LocationPathComparator : Comparator<ItemWithMedia> {
    override fun compare(a: ItemWithMedia, b: ItemWithMedia): Int {
        val av = a.locationPath
        val bv = b.locationPath
        // Null location paths sort before non-null ones.
        return compareValues(av, bv)
    }
}
