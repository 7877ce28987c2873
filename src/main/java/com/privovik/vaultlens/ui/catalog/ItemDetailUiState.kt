package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.domain.model.LocationRollup

/**
 * Defaults describe the state before the first load; a loaded state with a null media means the
 * item no longer exists.
 */
data class ItemDetailUiState(
    val isLoading: Boolean = true,
    val media: ItemWithMedia? = null,
    val locations: List<LocationRollup> = emptyList(),
    val defaultCurrency: String = "CAD",
    val highValueThreshold: Double = AppSettings.DEFAULT_HIGH_VALUE_THRESHOLD,
    val isRefreshingPrice: Boolean = false,
    val isAttachingMedia: Boolean = false,
)
