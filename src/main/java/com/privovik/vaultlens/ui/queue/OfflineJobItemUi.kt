/*
 * Pairs a pending analysis job entity with a display label for its location.
 */
package com.privovik.vaultlens.ui.queue

import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity

data class OfflineJobItemUi(
    val job: PendingAnalysisJobEntity,
    val locationLabel: String
)
