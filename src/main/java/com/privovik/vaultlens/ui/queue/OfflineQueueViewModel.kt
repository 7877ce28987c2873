package com.privovik.vaultlens.ui.queue

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.util.observeNetworkAvailable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OfflineQueueViewModel(
    private val container: AppContainer
) : ViewModel() {

    private val repository = container.inventoryRepository

    private val _events = MutableSharedFlow<OfflineQueueEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<OfflineQueueEvent> = _events.asSharedFlow()

    val uiState: StateFlow<OfflineQueueUiState> = combine(
        repository.observeAllJobs(),
        repository.observeLocationRollups(),
        container.securePreferences.settings,
        observeNetworkAvailable(container.appContext),
        ::buildOfflineQueueUiState
    ).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = OfflineQueueUiState()
    )

    fun retryFailedJobs() = runAndReport("Failed jobs queued again") { repository.retryFailedJobs() }

    fun clearCompletedJobs() = runAndReport("Completed jobs cleared") { repository.clearCompletedJobs() }

    fun deleteJob(jobId: Long) = runAndReport("Job removed") { repository.deleteJob(jobId) }

    private fun runAndReport(successMessage: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { action() }
                .onSuccess { _events.emit(OfflineQueueEvent.ShowMessage(successMessage)) }
                .onFailure { _events.emit(OfflineQueueEvent.ShowMessage("Queue update failed: ${it.message ?: "unknown error"}")) }
        }
    }

    companion object {
        fun provideFactory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    OfflineQueueViewModel(container) as T
            }
    }
}
