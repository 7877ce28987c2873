package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HighValueItem(
    private val onNavigateToCatalog: (Long?, Boolean?) -> Unit,
    private val state: androidx.compose.runtime.State<DashboardUiState>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // Opens the catalog with no location id and the flag set to true.
        HighValueSummaryCard(state.value, { onNavigateToCatalog(null, true) })
    }
}
