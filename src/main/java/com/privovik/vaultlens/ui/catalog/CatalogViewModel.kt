/*
 * Builds the catalog screen's state by combining the repository's approved items and location
 * rollups, the settings flow and five user filter flows into one StateFlow of CatalogUiState. The
 * filter setters only write to MutableStateFlows, so each change flows through filterStateFlow
 * into the combine lambda. That lambda re-scopes items to the active location's subtree, drops
 * location and category selections that no longer apply, and applies the filters. Location and
 * item writes run in viewModelScope and report their outcome as text messages on the events
 * SharedFlow.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.domain.model.LocationType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CatalogViewModel(
    private val container: AppContainer
) : ViewModel() {

    /**
     * Without replay, messages emitted while nothing collects are lost; the extra buffer of four
     * lets that many queue for slow collectors before emit suspends.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Null means the root level: every approved item is in scope and the child list shows
     * locations whose parentId is null.
     */
    private val activeLocationIdFlow = MutableStateFlow<Long?>(null)
    private val searchQueryFlow = MutableStateFlow("")
    private val highValueOnlyFlow = MutableStateFlow(false)
    private val scheduledRidersOnlyFlow = MutableStateFlow(false)
    private val selectedCategoryFlow = MutableStateFlow<String?>(null)

    /**
     * Any change to one filter emits a fresh snapshot holding the latest values of all five,
     * giving the uiState combine a single filter input.
     */
    private val filterStateFlow = combine(
        activeLocationIdFlow,
        searchQueryFlow,
        highValueOnlyFlow,
        scheduledRidersOnlyFlow,
        selectedCategoryFlow
    ) { activeLocationId, query, highValueOnly, scheduledOnly, category ->
        FilterState(activeLocationId, query, highValueOnly, scheduledOnly, category)
    }

    val uiState: StateFlow<CatalogUiState> = combine(
        container.inventoryRepository.observeApprovedItemsWithMedia(),
        container.inventoryRepository.observeLocationRollups(),
        container.securePreferences.settings,
        filterStateFlow
    ) { approvedItems, locationRollups, settings, filters ->
        val rollupIds = locationRollups.map { it.location.id }.toSet()
        // A stored id missing from the rollups falls back to null, so the screen shows the root
        // instead of an empty scope; activeLocationIdFlow itself keeps the stale value.
        val activeLocationId = filters.activeLocationId?.takeIf { it in rollupIds }

        val activeRollup = locationRollups.firstOrNull { it.location.id == activeLocationId }
        val breadcrumb = activeRollup?.breadcrumb.orEmpty()
        val childRollups = locationRollups.filter { it.location.parentId == activeLocationId }

        // Scope items to the active location and everything nested under it.
        val subtreeIds = activeLocationId?.let {
            collectSubtreeLocationIds(it, locationRollups.map { rollup -> rollup.location })
        }
        // Null subtreeIds means root scope, where every approved item is kept.
        val scopeItems = subtreeIds
            ?.let { ids -> approvedItems.filter { it.item.locationId in ids } }
            ?: approvedItems

        // Distinct and sorted are case-sensitive, so "Tools" and "tools" both appear as separate
        // entries.
        val availableCategories = scopeItems
            .map { it.item.category.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
        // A selection absent from the current scope counts as none, compared case-insensitively;
        // selecting "Jewelry" and then opening a location without jewelry shows all items, while
        // the stored selection stays for later.
        val selectedCategory = filters.selectedCategory?.takeIf { selected ->
            availableCategories.any { it.equals(selected, ignoreCase = true) }
        }

        val normalizedQuery = filters.searchQuery.trim().lowercase()
        val filteredItems = scopeItems.filter { entry ->
            val item = entry.item
            // The high-value filter also admits scheduled riders, so an item with isScheduledRider
            // true and isHighValue false passes.
            val matchesHighValue = !filters.highValueOnly || item.isHighValue || item.isScheduledRider
            val matchesScheduledRiders = !filters.scheduledRidersOnly || item.isScheduledRider
            val matchesCategory = selectedCategory == null ||
                item.category.equals(selectedCategory, ignoreCase = true)
            // The query is trimmed and lowercased, then matched as a substring of any of the seven
            // lowercased fields; "  SONY " becomes "sony" and matches brand "Sony". A query that
            // is blank after trimming matches every item.
            val matchesSearch = normalizedQuery.isEmpty() ||
                listOf(
                    item.name,
                    item.brand,
                    item.modelNumber,
                    item.serialNumber,
                    item.category,
                    item.notes,
                    entry.locationPath
                ).any { value ->
                    value.lowercase().contains(normalizedQuery)
                }
            matchesHighValue && matchesScheduledRiders && matchesCategory && matchesSearch
        }

        // Totals reflect the whole location scope, not the active filters.
        val scopeReplacementTotal = activeRollup?.totalReplacementValue ?: scopeItems.sumOf { it.item.totalReplacementValue }
        val scopePurchaseTotal = activeRollup?.totalPurchaseValue ?: scopeItems.sumOf { it.item.totalPurchaseValue }
        val scopeItemCount = activeRollup?.totalItemCount ?: scopeItems.size

        CatalogUiState(
            currency = settings.defaultCurrency,
            highValueThreshold = settings.highValueThreshold,
            activeLocationId = activeLocationId,
            activeLocationRollup = activeRollup,
            breadcrumb = breadcrumb,
            childLocations = childRollups,
            allLocationRollups = locationRollups,
            searchQuery = filters.searchQuery,
            highValueOnly = filters.highValueOnly,
            scheduledRidersOnly = filters.scheduledRidersOnly,
            selectedCategory = selectedCategory,
            availableCategories = availableCategories,
            filteredItems = filteredItems,
            activeScopeItemCount = scopeItemCount,
            activeScopeReplacementTotal = scopeReplacementTotal,
            activeScopePurchaseTotal = scopePurchaseTotal
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = CatalogUiState()
    )

    /** Applies the location and high-value filter passed in on navigation and resets the other filters. */
    fun applyInitialNavigationArgs(locationId: Long?, highValueOnly: Boolean) {
        // The search query is left unchanged, unlike the other filters.
        activeLocationIdFlow.value = locationId
        highValueOnlyFlow.value = highValueOnly
        scheduledRidersOnlyFlow.value = false
        selectedCategoryFlow.value = null
    }

    fun selectLocation(locationId: Long?) {
        activeLocationIdFlow.value = locationId
    }

    fun updateSearchQuery(query: String) {
        searchQueryFlow.value = query
    }

    fun toggleHighValueOnly() {
        highValueOnlyFlow.value = !highValueOnlyFlow.value
    }

    fun toggleScheduledRidersOnly() {
        scheduledRidersOnlyFlow.value = !scheduledRidersOnlyFlow.value
    }

    fun selectCategory(category: String?) {
        // Choosing the already-selected category, ignoring case, clears it, so a second tap
        // toggles it off; a null argument always yields null.
        selectedCategoryFlow.value = category.takeIf {
            !selectedCategoryFlow.value.equals(it, ignoreCase = true)
        }
    }

    /**
     * The active location is kept; only the four filters reset.
     */
    fun clearAllFilters() {
        searchQueryFlow.value = ""
        highValueOnlyFlow.value = false
        scheduledRidersOnlyFlow.value = false
        selectedCategoryFlow.value = null
    }

    fun createLocation(
        parentId: Long?,
        name: String,
        type: LocationType,
        description: String,
        iconName: String
    ) {
        // A blank name returns silently, with no event emitted.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // A thrown exception becomes an event message instead of ending the coroutine; its
            // text falls back to "unknown error" when the exception carries no message.
            runCatching {
                container.inventoryRepository.createLocation(
                    parentId = parentId,
                    name = trimmed,
                    type = type,
                    description = description.trim(),
                    iconName = iconName
                )
            }.onSuccess {
                _events.emit("Added \"$trimmed\"")
            }.onFailure {
                _events.emit("Could not add location: ${it.message ?: "unknown error"}")
            }
        }
    }

    /**
     * The copy keeps id, parentId and type; only name, description, icon and updatedAt change.
     */
    fun renameLocation(location: LocationEntity, newName: String, newDescription: String, newIconName: String) {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                container.inventoryRepository.updateLocation(
                    location.copy(
                        name = trimmed,
                        description = newDescription.trim(),
                        iconName = newIconName,
                        updatedAt = System.currentTimeMillis()
                    )
                )
            }.onSuccess {
                _events.emit("Updated \"$trimmed\"")
            }.onFailure {
                _events.emit("Update failed: ${it.message ?: "unknown error"}")
            }
        }
    }

    fun deleteLocation(location: LocationEntity) {
        viewModelScope.launch {
            runCatching {
                // If the deleted location is the active one, move up to its parent.
                if (activeLocationIdFlow.value == location.id) {
                    activeLocationIdFlow.value = location.parentId
                }
                container.inventoryRepository.deleteLocation(location.id)
            }.onSuccess {
                _events.emit("Deleted \"${location.name}\"")
            }.onFailure {
                _events.emit("Delete failed: ${it.message ?: "unknown error"}")
            }
        }
    }

    fun saveManualItem(item: ItemEntity) {
        viewModelScope.launch {
            runCatching { container.inventoryRepository.saveManualItem(item) }
                .onSuccess { _events.emit("Saved \"${item.name}\"") }
                .onFailure { _events.emit("Save failed: ${it.message ?: "unknown error"}") }
        }
    }

    /**
     * Breadth-first walk over a parent-to-children map that returns the root plus all descendants.
     * Because add returns false for ids already seen, a parentId cycle cannot loop forever. For
     * locations 1 (no parent), 2 (parent 1), 3 (parent 2) and 4 (no parent), root 1 yields {1, 2,
     * 3}.
     */
    private fun collectSubtreeLocationIds(rootId: Long, allLocations: List<LocationEntity>): Set<Long> {
        val childrenByParent = allLocations.groupBy { it.parentId }
        val result = linkedSetOf(rootId)
        val queue = ArrayDeque<Long>()
        queue.add(rootId)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            childrenByParent[current].orEmpty().forEach { child ->
                if (result.add(child.id)) queue.add(child.id)
            }
        }
        return result
    }

    /** Snapshot of the user-selected filters. */
    private data class FilterState(
        val activeLocationId: Long?,
        val searchQuery: String,
        val highValueOnly: Boolean,
        val scheduledRidersOnly: Boolean,
        val selectedCategory: String?
    )

    companion object {
        /**
         * The factory ignores modelClass and always builds a CatalogViewModel; the cast to T is
         * unchecked because of type erasure.
         */
        fun provideFactory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CatalogViewModel(container) as T
            }
    }
}
