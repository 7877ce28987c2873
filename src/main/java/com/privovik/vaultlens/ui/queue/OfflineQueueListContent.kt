/*
 * Fills a lazy list for the offline queue: a network status row and a queue actions row always
 * come first, followed by either one empty-state row or one row per queued job.
 */
package com.privovik.vaultlens.ui.queue

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State

internal fun LazyListScope.OfflineQueueListContent(
    state: State<OfflineQueueUiState>,
    viewModel: OfflineQueueViewModel,
    onOpenAiSettings: () -> Unit,
) {
    item(key = "network_status") {
        NetworkStatusSection(
            status = state.value,
            onOpenAiSettings = onOpenAiSettings,
        )
    }
    item(key = "queue_actions") {
        QueueActionsSection(
            viewModel = viewModel,
            state = state.value,
        )
    }
    // Both branches read the current state, so the list switches between the empty row and job
    // rows when the job list changes.
    if (state.value.jobs.isEmpty()) {
        item(key = "empty_queue") {
            EmptyQueueSection()
        }
    } else {
        // Job ids serve as keys and must be unique, because Compose rejects duplicate lazy item
        // keys.
        items(
            items = state.value.jobs,
            key = { job -> job.job.id },
        ) { job ->
            OfflineJobRow(
                job = job,
                viewModel = viewModel,
                onOpenAiSettings = onOpenAiSettings,
            )
        }
    }
}
