/*
 * Backs the detail screen for one inventory item and turns the user's actions on that item into
 * repository calls, reporting each outcome as a one-shot event. A single combined StateFlow merges
 * the item with its media, the location rollups, the stored settings and two busy flags. Nothing
 * here edits the screen state after a write, so any change the user sees must come back through
 * the observed repository flows. Each action launches in viewModelScope, catches failures, and
 * emits a message or navigation event on the events flow. The companion factory supplies the
 * container and item id to each instance.
 */
package com.privovik.vaultlens.ui.catalog

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.util.copyUriToVault
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ItemDetailViewModel(
    private val container: AppContainer,
    private val itemId: Long
) : ViewModel() {

    /**
     * An extraBufferCapacity of 4 lets emit return without suspending while up to four events wait
     * for a slow collector. With no replay, events emitted while nothing is collecting are
     * dropped.
     */
    private val _events = MutableSharedFlow<ItemDetailEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<ItemDetailEvent> = _events.asSharedFlow()

    /**
     * These two busy flags feed the combine below and are the only state this class writes
     * directly.
     */
    private val isRefreshingPriceFlow = MutableStateFlow(false)
    private val isAttachingMediaFlow = MutableStateFlow(false)

    /**
     * combine emits only after all five sources have produced a value, so until then collectors
     * see the default ItemDetailUiState(). WhileSubscribed(5_000) keeps the upstream running for 5
     * seconds after the last collector leaves, so a short gap does not restart the repository
     * queries.
     */
    val uiState: StateFlow<ItemDetailUiState> = combine(
        container.inventoryRepository.observeItemWithMedia(itemId),
        container.inventoryRepository.observeLocationRollups(),
        container.securePreferences.settings,
        isRefreshingPriceFlow,
        isAttachingMediaFlow
    ) { media, locations, settings, isRefreshingPrice, isAttachingMedia ->
        ItemDetailUiState(
            isLoading = false,
            media = media,
            locations = locations,
            defaultCurrency = settings.defaultCurrency,
            highValueThreshold = settings.highValueThreshold,
            isRefreshingPrice = isRefreshingPrice,
            isAttachingMedia = isAttachingMedia
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ItemDetailUiState()
    )

    /**
     * The whole entity is handed to the repository as given. Only the outcome message is emitted
     * here.
     */
    fun updateItem(updated: ItemEntity) {
        viewModelScope.launch {
            runCatching {
                container.inventoryRepository.updateItem(updated)
            }.onSuccess {
                _events.emit(ItemDetailEvent.ShowMessage("Item updated"))
            }.onFailure { error ->
                _events.emit(ItemDetailEvent.ShowMessage("Update failed: ${error.message ?: "unknown error"}"))
            }
        }
    }

    fun deleteItem() {
        viewModelScope.launch {
            runCatching {
                container.inventoryRepository.deleteItem(itemId)
            }.onSuccess {
                // On success the screen is sent back instead of shown a message, because the item
                // it was displaying has just been deleted.
                _events.emit(ItemDetailEvent.NavigateBack)
            }.onFailure { error ->
                _events.emit(ItemDetailEvent.ShowMessage("Delete failed: ${error.message ?: "unknown error"}"))
            }
        }
    }

    fun moveItem(newLocationId: Long) {
        viewModelScope.launch {
            runCatching {
                container.inventoryRepository.moveItem(itemId, newLocationId)
            }.onSuccess {
                _events.emit(ItemDetailEvent.ShowMessage("Item moved"))
            }.onFailure { error ->
                _events.emit(ItemDetailEvent.ShowMessage("Move failed: ${error.message ?: "unknown error"}"))
            }
        }
    }

    fun setScheduledRider(isScheduled: Boolean) {
        viewModelScope.launch {
            runCatching {
                container.inventoryRepository.setScheduledRider(itemId, isScheduled)
            }.onSuccess {
                val msg = if (isScheduled) "Marked as Scheduled Policy Rider" else "Removed Scheduled Policy Rider flag"
                _events.emit(ItemDetailEvent.ShowMessage(msg))
            }.onFailure { error ->
                _events.emit(ItemDetailEvent.ShowMessage("Update failed: ${error.message ?: "unknown error"}"))
            }
        }
    }

    /**
     * A null expiryMillis clears the expiry, and the success message is chosen to match.
     */
    fun setWarrantyExpiry(expiryMillis: Long?) {
        viewModelScope.launch {
            runCatching {
                container.inventoryRepository.setWarrantyExpiry(itemId, expiryMillis)
            }.onSuccess {
                val msg = if (expiryMillis == null) "Warranty expiry cleared" else "Warranty expiry updated"
                _events.emit(ItemDetailEvent.ShowMessage(msg))
            }.onFailure { error ->
                _events.emit(ItemDetailEvent.ShowMessage("Warranty update failed: ${error.message ?: "unknown error"}"))
            }
        }
    }

    /**
     * Sets the warranty to expire one year after the purchase date, the usual manufacturer term.
     * Without a purchase date nothing changes.
     */
    fun setWarrantyStartFromPurchase() {
        // This reads the current snapshot, so it also returns silently when the state is still the
        // initial value with null media. The year is added in the system zone, so the local time
        // of day is kept, and a leap-day purchase lands on the last day of February the next year.
        val purchasedAt = uiState.value.media?.item?.purchaseDateMillis ?: return
        setWarrantyExpiry(
            Instant.ofEpochMilli(purchasedAt).atZone(ZoneId.systemDefault()).plusYears(1).toInstant().toEpochMilli()
        )
    }

    fun refreshPriceNow() {
        // When called on the main thread, viewModelScope's immediate dispatcher runs the launched
        // block up to its first suspension at once. That means the flag is already true before a
        // second tap can reach this check.
        if (isRefreshingPriceFlow.value) return
        viewModelScope.launch {
            isRefreshingPriceFlow.value = true
            try {
                // The repository returns a Result, so failures usually arrive as values. The
                // finally block still resets the flag if the call throws or the coroutine is
                // cancelled.
                container.inventoryRepository.refreshSingleItemPriceNow(itemId)
                    .onSuccess { suggestion ->
                        _events.emit(ItemDetailEvent.ShowMessage("Updated replacement cost (${suggestion.currency} ${suggestion.estimatedReplacementCost})"))
                    }
                    .onFailure { error ->
                        val msg = error.message ?: "check internet & AI Settings"
                        // The second argument is whatever Formatters.isAiConfigError reports for
                        // the message text, including the fallback text used when the error has no
                        // message.
                        _events.emit(ItemDetailEvent.ShowMessage("Price refresh failed: $msg", Formatters.isAiConfigError(msg)))
                    }
            } finally {
                isRefreshingPriceFlow.value = false
            }
        }
    }

    /**
     * The file is expected to exist already. The MIME type and caption are fixed for captured
     * receipts.
     */
    fun attachCapturedReceiptFile(file: File) {
        viewModelScope.launch {
            isAttachingMediaFlow.value = true
            try {
                runCatching {
                    container.inventoryRepository.addAttachmentToItem(
                        itemId = itemId,
                        type = AttachmentType.RECEIPT,
                        file = file,
                        mimeType = "image/jpeg",
                        caption = "Scanned Receipt"
                    )
                }.onSuccess {
                    _events.emit(ItemDetailEvent.ShowMessage("Receipt attached"))
                }.onFailure { error ->
                    _events.emit(ItemDetailEvent.ShowMessage("Could not attach receipt: ${error.message ?: "error"}"))
                }
            } finally {
                isAttachingMediaFlow.value = false
            }
        }
    }

    fun attachImportedUri(
        uri: Uri,
        attachmentType: AttachmentType,
        mimeType: String,
        subDir: String,
        prefix: String,
        extension: String,
        caption: String
    ) {
        viewModelScope.launch {
            isAttachingMediaFlow.value = true
            try {
                runCatching {
                    // The copy runs first, so a failed copy stops before any attachment is added.
                    // Both steps share one runCatching, so a failure in either produces the same
                    // "Import failed" message.
                    val file = container.mediaStorageHelper.copyUriToVault(
                        extension = extension, subDir = subDir, prefix = prefix, uri = uri
                    )
                    container.inventoryRepository.addAttachmentToItem(
                        itemId = itemId,
                        type = attachmentType,
                        file = file,
                        mimeType = mimeType,
                        caption = caption
                    )
                }.onSuccess {
                    // The message names the attachment kind using the type's displayName.
                    _events.emit(ItemDetailEvent.ShowMessage("${attachmentType.displayName} attached"))
                }.onFailure { error ->
                    _events.emit(ItemDetailEvent.ShowMessage("Import failed: ${error.message ?: "error"}"))
                }
            } finally {
                // Resetting in finally clears the busy flag on success, on failure and on
                // cancellation.
                isAttachingMediaFlow.value = false
            }
        }
    }

    /**
     * The attachment is deleted by its own id alone; this item's itemId is not passed.
     */
    fun deleteAttachment(attachmentId: Long) {
        viewModelScope.launch {
            runCatching {
                container.inventoryRepository.deleteAttachment(attachmentId)
            }.onSuccess {
                _events.emit(ItemDetailEvent.ShowMessage("Attachment deleted"))
            }.onFailure { error ->
                _events.emit(ItemDetailEvent.ShowMessage("Delete failed: ${error.message ?: "error"}"))
            }
        }
    }

    companion object {
        fun provideFactory(
            container: AppContainer,
            itemId: Long
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds an
            // ItemDetailViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ItemDetailViewModel(container, itemId) as T
            }
        }
    }
}
