/*
 * Shows the message for an empty picker list. The wording depends on whether the catalog holds no
 * items at all or the search filter left none.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privovik.vaultlens.domain.model.ItemWithMedia

internal class ExistingItemPickerSheetEmptyText(
    private val items: List<ItemWithMedia>,
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Only the full list is checked here, so a non-empty catalog always gets the search
        // wording; with query "mug" the text reads No catalog items match "mug".
        Text(
            text = if (items.isEmpty()) {
                "No approved catalog items yet. Close this sheet and choose \"Save Crop For Review\"."
            } else {
                "No catalog items match \"" + searchQuery.value + "\"."
            },
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
