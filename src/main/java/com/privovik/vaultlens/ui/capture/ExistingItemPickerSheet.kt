package com.privovik.vaultlens.ui.capture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.ItemWithMedia

/**
 * Lets the user pick the approved item a plate belongs to; the search matches name, brand, model,
 * serial number and location.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExistingItemPickerSheet(
    items: List<ItemWithMedia>,
    showItemPickerSheet: MutableState<Boolean>,
    onSelectItem: (ItemWithMedia) -> Unit,
) {
    val searchQuery = remember { mutableStateOf("") }
    val query = searchQuery.value.trim()
    val filtered = items.filter { iwm ->
        with(iwm.item) { listOf(name, brand, modelNumber, serialNumber, iwm.locationPath) }
            .any { it.contains(query, ignoreCase = true) }
    }
    ModalBottomSheet(onDismissRequest = { showItemPickerSheet.value = false }) {
        Text(
            "Attach to Approved Item",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = ExistingItemPickerSheetSearchChange(searchQuery),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text("Search items") },
            trailingIcon = { ExistingItemPickerSheetClearButton(searchQuery)() },
            singleLine = true,
        )
        if (filtered.isEmpty()) {
            ExistingItemPickerSheetEmptyText(items, searchQuery)()
        } else {
            LazyColumn {
                items(filtered, key = ExistingItemPickerSheetItemKey) { iwm ->
                    ApprovedItemRow(iwm, false, ExistingItemPickerSheetSelectItem(onSelectItem, iwm), true, showItemPickerSheet)
                }
            }
        }
    }
}

/** One approved item; the selected one offers to change the choice in the picker. */
@Composable
internal fun ApprovedItemRow(
    item: ItemWithMedia,
    isSelected: Boolean,
    onSelect: () -> Unit,
    isEnabled: Boolean,
    showItemPickerSheet: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = isEnabled, onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.item.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            val details = listOf(item.item.brand, item.item.modelNumber, item.locationPath).filter { it.isNotBlank() }
            if (details.isNotEmpty()) {
                Text(
                    details.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (isSelected) {
            TextButton(onClick = remember { ShowItemPickerSheetAction(showItemPickerSheet) }, enabled = isEnabled) {
                Text("Change")
            }
        }
    }
}
