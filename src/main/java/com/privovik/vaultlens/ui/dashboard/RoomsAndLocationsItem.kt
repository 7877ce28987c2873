/*
 * Renders the header for the rooms and locations section. It shows the vault's total location
 * count from the dashboard state.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.privovik.vaultlens.ui.components.SectionHeader

class RoomsAndLocationsItem(
    private val state: State<DashboardUiState>,
    private val onNavigateToCatalog: (Long?, Boolean?) -> Unit,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // The subtitle reads state.value during composition, so the count stays current as the
        // state changes.
        SectionHeader("Rooms & Locations", subtitle = "${state.value.totalLocationCount} total locations in vault") {
            // "View All" calls the catalog callback with null and false, the same arguments the
            // empty-locations card uses.
            TextButton({ onNavigateToCatalog(null, false) }, content = { Text("View All") })
        }
    }

}
