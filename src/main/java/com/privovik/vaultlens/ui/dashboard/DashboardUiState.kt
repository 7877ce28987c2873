/*
 * Immutable snapshot of dashboard figures that the screen renders; the two job counts below are
 * computed from stored fields on each read, not stored themselves.
 */
package com.privovik.vaultlens.ui.dashboard

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.LocationRollup

/**
 * Defaults describe an empty, not-yet-loaded view: zero totals, no location cards, online, AI
 * unconfigured and isLoaded false.
 */
data class DashboardUiState(
    val currency: String = "CAD",
    val highValueThreshold: Double = AppSettings.DEFAULT_HIGH_VALUE_THRESHOLD,
    val isAiConfigured: Boolean = false,
    val activeProviderName: String = "Google Gemini",
    val missingAiConfigMessage: String = "Google Gemini API key is not configured. Tap to open AI Settings.",
    val totalReplacementValue: Double = 0.0,
    val totalPurchaseValue: Double = 0.0,
    val totalItemCount: Int = 0,
    val totalUnitCount: Int = 0,
    val highValueItemCount: Int = 0,
    val scheduledRiderCount: Int = 0,
    val highValueTotalValue: Double = 0.0,
    val pendingReviewCount: Int = 0,
    val queuedJobCount: Int = 0,
    val analyzingJobCount: Int = 0,
    val failedJobCount: Int = 0,
    val completedJobCount: Int = 0,
    val isOnline: Boolean = true,
    val locationCards: List<LocationRollup> = emptyList(),
    val totalLocationCount: Int = 0,
    val isLoaded: Boolean = false
) {
    /**
     * Counts unfinished jobs only: 2 queued and 1 analyzing give 3.
     */
    val activeOrPendingJobsCount: Int
        get() = queuedJobCount + analyzingJobCount

    /**
     * Adds failed jobs to the active count, so 2 queued, 1 analyzing and 4 failed give 7;
     * completed jobs never count.
     */
    val attentionJobsCount: Int
        get() = queuedJobCount + analyzingJobCount + failedJobCount
}
