/*
 * Draws the high-value summary card from the current dashboard state. Its action calls the catalog
 * callback with null and true, where other dashboard items pass false.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class HighValueItem(
    private val onNavigateToCatalog: (Long?, Boolean?) -> Unit,
    private val state: State<DashboardUiState>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        HighValueSummaryCard(state.value, { onNavigateToCatalog(null, true) })
    }
}
