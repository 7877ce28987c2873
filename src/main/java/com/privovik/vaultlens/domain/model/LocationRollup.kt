package com.privovik.vaultlens.domain.model

import com.privovik.vaultlens.data.local.LocationEntity

/**
 * Aggregated summary for a location node that includes direct items and all descendants.
 */
data class LocationRollup(
    val location: LocationEntity,
    val breadcrumb: List<LocationEntity>,
    val directItemCount: Int,
    val totalItemCount: Int,
    val totalQuantity: Int,
    val totalPurchaseValue: Double,
    val totalReplacementValue: Double,
    val highValueCount: Int,
) {
    /**
     * Joins location names root-first with " › ", so Home then Garage gives "Home › Garage". An
     * empty breadcrumb yields an empty string.
     */
    val breadcrumbPath: String
        get() = breadcrumb.joinToString(" › ") { it.name }
}
