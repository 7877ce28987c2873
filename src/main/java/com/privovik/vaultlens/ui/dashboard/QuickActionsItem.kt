/*
 * Shows the quick-actions section with the pending review count, the view model's price refresh
 * and the export and review navigation callbacks.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class QuickActionsItem(
    private val onNavigateToExport: () -> Unit,
    private val onNavigateToReview: () -> Unit,
    private val state: State<DashboardUiState>,
    private val viewModel: DashboardViewModel,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // Reading state.value here makes this item recompose when the dashboard state changes.
        QuickActionsSection(state.value.pendingReviewCount, viewModel::refreshAllPrices, onNavigateToExport, onNavigateToReview)
    }
}
