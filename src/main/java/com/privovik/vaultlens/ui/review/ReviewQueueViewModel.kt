/*
 * Feeds the review queue screen by re-running four repository observations whenever the database
 * epoch emits and combining them with settings and a busy flag into one state. It also runs
 * approve, discard, merge and edit actions in viewModelScope and reports each outcome as a
 * snackbar string. Bulk approve, merge and save share _isBusy: each returns at once while it is
 * true, sets it inside its coroutine and clears it in finally. The flag also flows into uiState.
 * Single approve and discard never read or set it.
 */
package com.privovik.vaultlens.ui.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.domain.model.LocationRollup
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ReviewQueueViewModel(
    private val container: AppContainer
) : ViewModel() {
    private val inventoryRepository = container.inventoryRepository
    private val securePreferences = container.securePreferences
    private val _isBusy = MutableStateFlow(false)

    // ── One-shot events (fire-and-forget, not part of UI state) ──────────────
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * The 8-slot extra buffer lets tryEmit succeed without suspending while a collector keeps up.
     * With no collector at all, messages are dropped. Once 8 messages wait on a slow collector,
     * tryEmit returns false and that message is lost.
     */
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()

    /**
     * flatMapLatest cancels the previous repository observation on each new epoch value, so all
     * four flows always read from the latest one.
     */
    private val pendingItemsFlow = container.databaseEpoch.flatMapLatest {
        inventoryRepository.observePendingReviewItemsWithMedia()
    }
    private val approvedItemsFlow = container.databaseEpoch.flatMapLatest {
        inventoryRepository.observeApprovedItemsWithMedia()
    }
    private val locationsFlow = container.databaseEpoch.flatMapLatest {
        inventoryRepository.observeLocationRollups()
    }

    private val activeJobsCountFlow = container.databaseEpoch.flatMapLatest {
        inventoryRepository.observeActiveJobsCount()
    }

    // Six sources exceed the typed combine overloads, so values arrive as an array.
    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<ReviewQueueUiState> = combine(
        pendingItemsFlow,
        approvedItemsFlow,
        locationsFlow,
        activeJobsCountFlow,
        securePreferences.settings,
        _isBusy
    ) { values ->
        val pendingItems = values[0] as List<ItemWithMedia>
        // Indices must follow the order of the sources passed to combine. Reordering either side
        // either fails a cast at runtime or silently swaps the two item lists.
        val approvedItems = values[1] as List<ItemWithMedia>
        val locations = values[2] as List<LocationRollup>
        val activeJobs = values[3] as Int
        val settings = values[4] as AppSettings
        val isBusy = values[5] as Boolean
        // combine emits only after all six sources have emitted once. Until then, collectors see
        // the stateIn initial value, which is seeded from currentSettings with constructor
        // defaults for the other fields. WhileSubscribed(5_000) keeps upstream running for 5 s
        // after the last collector leaves.
        ReviewQueueUiState(
            pendingItems = pendingItems,
            approvedItems = approvedItems,
            locations = locations,
            activeJobsCount = activeJobs,
            defaultCurrency = settings.defaultCurrency,
            highValueThreshold = settings.highValueThreshold,
            isBusy = isBusy
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ReviewQueueUiState(
            defaultCurrency = securePreferences.currentSettings.defaultCurrency,
            highValueThreshold = securePreferences.currentSettings.highValueThreshold
        )
    )

    /**
     * A null or blank itemName falls back to the word item, so approveItem(7, " ") reports
     * "Approved item".
     */
    fun approveItem(itemId: Long, itemName: String? = null) {
        viewModelScope.launch {
            runCatching { inventoryRepository.approveItem(itemId) }
                .onSuccess {
                    _snackbarMessages.tryEmit(
                        "Approved ${itemName?.takeIf { it.isNotBlank() } ?: "item"}"
                    )
                }
                .onFailure { error ->
                    _snackbarMessages.tryEmit("Failed to approve item: ${error.message ?: "unknown error"}")
                }
        }
    }

    /**
     * The empty-result message truncates the percentage, so minConfidence 0.5 prints 50%.
     */
    fun approveAllHighConfidence(minConfidence: Float = ReviewQueueUiState.HIGH_CONFIDENCE_THRESHOLD) {
        // While another guarded action runs, the call is dropped without any snackbar.
        if (_isBusy.value) return

        viewModelScope.launch {
            _isBusy.value = true
            try {
                // The returned count picks the message: 0 gives the "No pending items" text, and 3
                // gives "Approved 3 high-confidence item(s)".
                val approvedCount = inventoryRepository.approveAllHighConfidence(minConfidence)
                val msg = if (approvedCount > 0) {
                    "Approved $approvedCount high-confidence item(s)"
                } else {
                    "No pending items with >= ${(minConfidence * 100).toInt()}% confidence"
                }
                _snackbarMessages.tryEmit(msg)
            } catch (e: Exception) {
                _snackbarMessages.tryEmit("Bulk approve failed: ${e.message ?: "unknown error"}")
            } finally {
                // The flag is cleared on success, on a caught exception and on cancellation, so
                // the screen cannot stay stuck busy.
                _isBusy.value = false
            }
        }
    }

    /**
     * Same result handling as approveItem, including the fallback to the word item for a null or
     * blank name.
     */
    fun discardItem(itemId: Long, itemName: String? = null) {
        viewModelScope.launch {
            runCatching { inventoryRepository.discardPendingItem(itemId) }
                .onSuccess {
                    _snackbarMessages.tryEmit(
                        "Discarded ${itemName?.takeIf { it.isNotBlank() } ?: "item"}"
                    )
                }
                .onFailure { error ->
                    _snackbarMessages.tryEmit("Failed to discard item: ${error.message ?: "unknown error"}")
                }
        }
    }

    /**
     * targetName is used only in the success message; the repository receives just the two ids.
     */
    fun mergePendingIntoExisting(pendingItemId: Long, targetItemId: Long, targetName: String) {
        if (_isBusy.value) return
        viewModelScope.launch {
            _isBusy.value = true
            try {
                inventoryRepository.mergePendingIntoExisting(pendingItemId, targetItemId)
                _snackbarMessages.tryEmit("Merged into \"$targetName\"")
            } catch (e: Exception) {
                _snackbarMessages.tryEmit("Merge failed: ${e.message ?: "unknown error"}")
            } finally {
                _isBusy.value = false
            }
        }
    }

    /**
     * updateItem and approveItem run one after another. If approveItem throws after updateItem
     * returned, the snackbar still reads "Failed to save item".
     */
    fun saveEditedItem(editedItem: ItemEntity, approveAfterSave: Boolean) {
        if (_isBusy.value) return
        viewModelScope.launch {
            _isBusy.value = true
            try {
                inventoryRepository.updateItem(editedItem)
                if (approveAfterSave) {
                    inventoryRepository.approveItem(editedItem.id)
                    _snackbarMessages.tryEmit("Saved and approved \"${editedItem.name}\"")
                } else {
                    _snackbarMessages.tryEmit("Saved edits to \"${editedItem.name}\"")
                }
            } catch (e: Exception) {
                _snackbarMessages.tryEmit("Failed to save item: ${e.message ?: "unknown error"}")
            } finally {
                _isBusy.value = false
            }
        }
    }

    /**
     * isAssignableFrom accepts ReviewQueueViewModel or any supertype such as ViewModel. Every
     * accepted request gets a new instance built on the same container.
     */
    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (!modelClass.isAssignableFrom(ReviewQueueViewModel::class.java)) {
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
            @Suppress("UNCHECKED_CAST")
            return ReviewQueueViewModel(
                container = container
            ) as T
        }
    }
}
