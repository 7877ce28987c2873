/*
 * Turns repository and settings streams into one dashboard state and carries one-off messages to
 * the screen. uiState rebuilds its inner five-way combine each time the database epoch emits, then
 * joins the result with network availability. Until both sides have produced a value, the screen
 * sees only the initial DashboardUiState. The flow is shared in viewModelScope with
 * WhileSubscribed(5_000): upstream work stops five seconds after the last collector leaves,
 * restarts with the next collector, and keeps the last value cached in between.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.util.observeNetworkAvailable
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * Built only through provideFactory. Its only mutable state is the event flow; everything the
 * screen shows comes from uiState.
 */
class DashboardViewModel(
    private val container: AppContainer
) : ViewModel() {

    private val repository = container.inventoryRepository

    /**
     * With no replay, emitted events reach only the collectors present at that moment; with no
     * collector at all, an event is lost. While collectors exist, up to four events can wait for a
     * slow one. When that buffer is full, tryEmit returns false and the event is dropped.
     */
    private val _events = MutableSharedFlow<DashboardEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<DashboardEvent> = _events.asSharedFlow()

    /**
     * The repository streams restart on each database epoch, as the shell's do, so a restore is
     * picked up without leaving the screen.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val uiState: StateFlow<DashboardUiState> = combine(
        container.databaseEpoch.flatMapLatest {
            // combine waits until all five streams have emitted once. After that, any single
            // emission recomputes the whole state from the latest value of each stream.
            combine(
                repository.observeApprovedItemsWithMedia(),
                repository.observePendingReviewCount(),
                repository.observeAllJobs(),
                repository.observeLocationRollups(),
                container.securePreferences.settings
            ) { approved, pendingReviewCount, jobs, rollups, settings ->
                val items = approved.map { it.item }
                // High-value membership comes from each item's own flag.
                // settings.highValueThreshold is not compared here; it is only passed on for
                // display.
                val highValueItems = items.filter { it.isHighValue }
                // totalUnitCount floors each quantity at 1, so quantities 3, 0 and -2 give 3 + 1 +
                // 1 = 5 units. isLoaded is set true on every state built from data.
                DashboardUiState(
                    currency = settings.defaultCurrency,
                    highValueThreshold = settings.highValueThreshold,
                    isAiConfigured = settings.isAiConfigured,
                    activeProviderName = settings.aiProvider.displayName,
                    missingAiConfigMessage = settings.missingAiConfigMessage,
                    totalReplacementValue = items.sumOf { it.totalReplacementValue },
                    totalPurchaseValue = items.sumOf { it.totalPurchaseValue },
                    totalItemCount = items.size,
                    totalUnitCount = items.sumOf { it.quantity.coerceAtLeast(1) },
                    highValueItemCount = highValueItems.size,
                    scheduledRiderCount = items.count { it.isScheduledRider },
                    highValueTotalValue = highValueItems.sumOf { it.totalReplacementValue },
                    pendingReviewCount = pendingReviewCount,
                    queuedJobCount = jobs.count { it.status == JobStatus.QUEUED },
                    analyzingJobCount = jobs.count {
                        // Uploading and analyzing jobs are reported together as one analyzing
                        // count.
                        it.status == JobStatus.UPLOADING || it.status == JobStatus.ANALYZING
                    },
                    failedJobCount = jobs.count { it.status == JobStatus.FAILED },
                    completedJobCount = jobs.count { it.status == JobStatus.COMPLETED },
                    locationCards = rollups,
                    totalLocationCount = rollups.size,
                    isLoaded = true
                )
            }
        },
        observeNetworkAvailable(container.appContext)
    ) { state, online ->
        state.copy(isOnline = online)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = DashboardUiState()
    )

    /**
     * Queues the background price refresh of every approved item; without a usable AI setup it
     * only says so, with a way to the AI settings.
     */
    fun refreshAllPrices() {
        // Reads the settings' current value rather than uiState. uiState may be the initial or a
        // cached value while nothing collects it, but this check still sees current settings.
        val settings = container.securePreferences.settings.value
        if (!settings.isAiConfigured) {
            // showOpenSettings = true asks the screen to offer a way to the AI settings along with
            // the message.
            _events.tryEmit(DashboardEvent.ShowMessage(settings.missingAiConfigMessage, showOpenSettings = true))
            return
        }
        // This function does not suspend, so the confirmation is emitted right after the request
        // is handed off and says nothing about its outcome.
        repository.enqueueRefreshAllPrices()
        _events.tryEmit(DashboardEvent.ShowMessage("Price refresh queued for all approved items"))
    }

    companion object {
        /**
         * Ignores modelClass and always builds a DashboardViewModel. The unchecked cast holds only
         * when this factory is asked for that class.
         */
        fun provideFactory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    DashboardViewModel(container) as T
            }
    }
}
