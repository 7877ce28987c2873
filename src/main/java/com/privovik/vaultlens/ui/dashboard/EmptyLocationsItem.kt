/*
 * Renders the dashboard's empty-state card for a vault with no locations. The card's action calls
 * the catalog callback with null and false.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import com.privovik.vaultlens.ui.components.EmptyStateCard

class EmptyLocationsItem(
    private val onNavigateToCatalog: (Long?, Boolean?) -> Unit,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // The item scope parameter is not used; the card gets only fixed texts, an icon and the
        // callback.
        EmptyStateCard(
            Icons.Default.Home,
            "No locations configured yet",
            "Open the Catalog to organize your properties, rooms, and storage containers.",
            "Open Catalog",
            { onNavigateToCatalog(null, false) },
        )
    }
}
