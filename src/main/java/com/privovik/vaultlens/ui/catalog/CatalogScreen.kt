/*
 * Renders the catalog screen from CatalogViewModel.uiState as one lazy list. The list holds a
 * location card (breadcrumb, scope totals, add, rename and delete, and child locations), then
 * search, filter and header rows, then either the filtered item rows or an empty state. User
 * actions go to view model methods, and the view model's one-off events become snackbars. Three
 * dialogs sit outside the list, each driven by local state: add item (a flag), add or rename
 * location (a LocationDialog wrapper) and confirm delete (the chosen location). LocationEditDialog
 * keeps its own field state; FilterChipsRow works only from its parameters.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.domain.model.LocationType
import com.privovik.vaultlens.ui.components.ItemThumbnail

/**
 * Catalog list: the location tree with its scope totals, then search, filters and the matching items.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(
    container: AppContainer,
    viewModel: CatalogViewModel,
    onOpenItem: (Long) -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it returns.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on viewModel. showSnackbar suspends until dismissed, so events are shown one at a
    // time, in order.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { snackbarHostState.showSnackbar(it) }
    }
    // While true, ItemEditDialog is shown with empty fields for a new item.
    val showAddItemDialog = remember { mutableStateOf(false) }
    // Null: no location dialog; a null location inside: add a child of the active location.
    var locationDialog by remember { mutableStateOf<LocationDialog?>(null) }
    // While non-null, the delete confirmation is shown for this location.
    var locationToDelete by remember { mutableStateOf<LocationEntity?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Catalog") }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Child locations share one item, so their ids never meet the item ids as keys.
            item(key = "locations") {
                // state.value is read inside the item lambda, so the card recomposes with each new
                // UI state without rebuilding the list structure.
                LocationSection(
                    state = state.value,
                    onSelectLocation = viewModel::selectLocation,
                    onAddLocation = { locationDialog = LocationDialog(null) },
                    onRenameLocation = { locationDialog = LocationDialog(it) },
                    onDeleteLocation = { locationToDelete = it }
                )
            }
            // Each factory returns content for the lazy item scope, invoked with this scope as its
            // receiver. They get the state holder and the view model rather than a snapshot.
            item(key = "search") { SearchFieldItem(state, viewModel)(this) }
            item(key = "filters") { FilterChipsItem(state, viewModel)(this) }
            item(key = "items_header") { ItemsSectionHeader(state, viewModel)(this) }
            // Read once, so the empty check, the count and the indexed lookups below all use the
            // same list snapshot.
            val items = state.value.filteredItems
            if (items.isEmpty()) {
                // A single keyed item stands in for the whole list when no items match, and it can
                // open the add-item dialog.
                item(key = "empty") { EmptyStateItem(state, viewModel, showAddItemDialog)(this) }
            } else {
                // The count-and-index form of items: each row reads items[index] from the snapshot
                // above, so keys and content always describe the same entry.
                items(
                    count = items.size,
                    key = IndexedItemKey(ItemIdKey, items),
                    contentType = DefaultItemContentType
                ) { index ->
                    CatalogItemRow(items[index], state.value.currency, container, onOpenItem)
                }
            }
        }
    }

    if (showAddItemDialog.value) {
        // initialItem null means a new item. Its location, currency and high-value threshold
        // default from the current UI state, and the dialog closes before the item is handed to
        // the view model.
        ItemEditDialog(
            initialItem = null,
            locations = state.value.allLocationRollups,
            defaultLocationId = state.value.activeLocationId,
            defaultCurrency = state.value.currency,
            highValueThreshold = state.value.highValueThreshold,
            onDismiss = { showAddItemDialog.value = false },
            onSave = { item ->
                showAddItemDialog.value = false
                viewModel.saveManualItem(item)
            }
        )
    }
    // The wrapper's location decides the mode. Null creates a child of the active location, or a
    // root location when none is active. Non-null renames.
    locationDialog?.let { dialog ->
        LocationEditDialog(
            location = dialog.location,
            onDismiss = { locationDialog = null },
            onConfirm = { name, type, description ->
                locationDialog = null
                if (dialog.location == null) {
                    // A new location is created with an empty icon name. The type comes from the
                    // dialog's chips.
                    viewModel.createLocation(state.value.activeLocationId, name, type, description, iconName = "")
                } else {
                    // A rename keeps the existing icon name and does not pass the type, which the
                    // dialog does not let the user change in this mode.
                    viewModel.renameLocation(dialog.location, name, description, dialog.location.iconName)
                }
            }
        )
    }
    locationToDelete?.let { location ->
        ConfirmDeleteDialog(
            title = "Delete \"${location.name}\"?",
            message = "Its sub-locations are deleted too. All their items stay in the catalog without a location.",
            onDismiss = { locationToDelete = null },
            onConfirm = { viewModel.deleteLocation(location) }
        )
    }
}

/** The location an add/rename dialog edits; null adds a new one. */
private class LocationDialog(val location: LocationEntity?)

/**
 * Card for the active scope. It shows the breadcrumb back to "All Locations", the scope's item
 * count and replacement and purchase totals, the add, rename and delete actions, and one clickable
 * row per child location.
 */
@Composable
private fun LocationSection(
    state: CatalogUiState,
    onSelectLocation: (Long?) -> Unit,
    onAddLocation: () -> Unit,
    onRenameLocation: (LocationEntity) -> Unit,
    onDeleteLocation: (LocationEntity) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The breadcrumb runs root-first and ends at the active location.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selecting null goes back to the unfiltered root scope.
                TextButton(onClick = { onSelectLocation(null) }) { Text("All Locations") }
                // Each crumb follows a chevron and selects its own id, so tapping a middle crumb
                // jumps straight to that ancestor.
                state.breadcrumb.forEach { crumb ->
                    Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp))
                    TextButton(onClick = { onSelectLocation(crumb.id) }) { Text(crumb.name) }
                }
            }
            // Formats both totals with the screen currency, for example "12 items · <replacement>
            // replacement · <purchase> purchase".
            Text(
                text = "${state.activeScopeItemCount} items · " +
                    "${Formatters.formatCurrency(state.activeScopeReplacementTotal, state.currency)} replacement · " +
                    "${Formatters.formatCurrency(state.activeScopePurchaseTotal, state.currency)} purchase",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                TextButton(onClick = onAddLocation) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("Add Location")
                }
                // Rename and delete appear only when a location is active. At the root scope only
                // "Add Location" is shown.
                state.activeLocationRollup?.location?.let { active ->
                    TextButton(onClick = { onRenameLocation(active) }) {
                        Icon(Icons.Default.Edit, contentDescription = null)
                        Text("Rename")
                    }
                    TextButton(onClick = { onDeleteLocation(active) }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                        Text("Delete")
                    }
                }
            }
            // Tapping a child row narrows the scope to it. The row shows the child's totals, which
            // come from its rollup.
            state.childLocations.forEach { child ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectLocation(child.location.id) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(child.location.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            text = "${child.totalItemCount} items · " +
                                Formatters.formatCurrency(child.totalReplacementValue, state.currency),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Icon(Icons.Default.ChevronRight, contentDescription = null)
                }
            }
        }
    }
}

/**
 * Chips for the high-value, scheduled-rider and category filters; a selected category chip clears
 * itself when tapped again.
 */
@Composable
fun FilterChipsRow(
    highValueOnly: Boolean,
    scheduledOnly: Boolean,
    selectedCategory: String?,
    categories: List<String>,
    onToggleHighValue: () -> Unit,
    onToggleRiders: () -> Unit,
    onCategoryClick: (String) -> Unit
) {
    // The row scrolls sideways, so any number of category chips fit on narrow screens.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FilterChip(selected = highValueOnly, onClick = onToggleHighValue, label = { Text("High Value") })
        FilterChip(selected = scheduledOnly, onClick = onToggleRiders, label = { Text("Scheduled Riders") })
        // Matching ignores case, so a selectedCategory of "tools" highlights a chip labelled
        // "Tools".
        categories.forEach { category ->
            FilterChip(
                selected = category.equals(selectedCategory, ignoreCase = true),
                onClick = { onCategoryClick(category) },
                label = { Text(category) }
            )
        }
    }
}

/**
 * One card per item. Tapping anywhere on it opens the item by its id.
 */
@Composable
private fun CatalogItemRow(
    entry: ItemWithMedia,
    currency: String,
    container: AppContainer,
    onOpenItem: (Long) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().clickable { onOpenItem(entry.item.id) }) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Prefers the primary photo's thumbnail and falls back to the full file. With no
            // primary photo the path is null.
            ItemThumbnail(
                path = entry.primaryPhoto?.let { it.thumbnailPath ?: it.filePath },
                mediaStorageHelper = container.mediaStorageHelper,
                modifier = Modifier.size(56.dp)
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.item.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    text = entry.locationPath,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Uses the item's own currency unless it is blank. A blank value, such as "", falls
            // back to the screen currency.
            Text(
                text = Formatters.formatCurrency(entry.item.totalReplacementValue, entry.item.currency.ifBlank { currency }),
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}

/** Add (with a type) or rename a location; a blank name keeps Save disabled. */
@Composable
private fun LocationEditDialog(
    location: LocationEntity?,
    onDismiss: () -> Unit,
    onConfirm: (name: String, type: LocationType, description: String) -> Unit
) {
    // The fields are seeded once from location. The dialog leaves composition when locationDialog
    // becomes null, so each opening seeds them again.
    var name by remember { mutableStateOf(location?.name.orEmpty()) }
    var description by remember { mutableStateOf(location?.description.orEmpty()) }
    // New locations default to ROOM. A rename keeps the location's type, which is passed back
    // unchanged.
    var type by remember { mutableStateOf(location?.type ?: LocationType.ROOM) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (location == null) "Add Location" else "Rename Location") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Description") })
                // The type chips appear only when adding, so a rename cannot change the type.
                if (location == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LocationType.entries.forEach { option ->
                            FilterChip(selected = type == option, onClick = { type = option }, label = { Text(option.displayName) })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name, type, description) }, enabled = name.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
