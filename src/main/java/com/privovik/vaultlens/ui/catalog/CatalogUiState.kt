/*
 * Holds the immutable state of the catalog screen: the currency and high-value threshold, the
 * active location with its breadcrumb and child rollups, the search and filter choices with the
 * available categories, and the items left after filtering with counts and totals for the active
 * scope. Every field has a default, so a bare instance has no active location id.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.domain.model.LocationRollup

data class CatalogUiState(
    val currency: String = "CAD",
    val highValueThreshold: Double = AppSettings.DEFAULT_HIGH_VALUE_THRESHOLD,
    val activeLocationId: Long? = null,
    val activeLocationRollup: LocationRollup? = null,
    val breadcrumb: List<LocationEntity> = emptyList(),
    val childLocations: List<LocationRollup> = emptyList(),
    val allLocationRollups: List<LocationRollup> = emptyList(),
    val searchQuery: String = "",
    val highValueOnly: Boolean = false,
    val scheduledRidersOnly: Boolean = false,
    val selectedCategory: String? = null,
    val availableCategories: List<String> = emptyList(),
    val filteredItems: List<ItemWithMedia> = emptyList(),
    val activeScopeItemCount: Int = 0,
    val activeScopeReplacementTotal: Double = 0.0,
    val activeScopePurchaseTotal: Double = 0.0,
)
