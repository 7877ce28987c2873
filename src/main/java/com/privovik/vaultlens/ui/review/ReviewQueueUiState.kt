package com.privovik.vaultlens.ui.review

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.domain.model.LocationRollup

/**
 * Every field has a default, so ReviewQueueUiState() is a valid empty, idle state.
 */
data class ReviewQueueUiState(
    val pendingItems: List<ItemWithMedia> = emptyList(),
    val approvedItems: List<ItemWithMedia> = emptyList(),
    val locations: List<LocationRollup> = emptyList(),
    val activeJobsCount: Int = 0,
    /** ISO 4217 default currency for new items. */
    val defaultCurrency: String = "CAD",
    /** Value above which an item counts as high value. */
    val highValueThreshold: Double = AppSettings.DEFAULT_HIGH_VALUE_THRESHOLD,
    val isBusy: Boolean = false,
) {
    /**
     * Number of pending items whose aiConfidence is at least
     * [HIGH_CONFIDENCE_THRESHOLD]; a missing confidence counts as 0.
     */
    val highConfidenceCount: Int
        get() = pendingItems.count { (it.item.aiConfidence ?: 0f) >= HIGH_CONFIDENCE_THRESHOLD }

    companion object {
        /**
         * Inclusive: a confidence of exactly 0.85 counts as high; a null confidence never does.
         */
        const val HIGH_CONFIDENCE_THRESHOLD = 0.85f
    }
}
