/*
 * Holds the queue screen's state: connectivity, AI-provider configuration with its missing-key
 * message, the job rows, and per-status counts stored separately from the list.
 */
package com.privovik.vaultlens.ui.queue

data class OfflineQueueUiState(
    val isOnline: Boolean = true,
    val isAiConfigured: Boolean = false,
    val activeProviderName: String = "Google Gemini",
    val missingAiConfigMessage: String = "Google Gemini API key is not configured. Tap to open AI Settings.",
    val jobs: List<OfflineJobItemUi> = emptyList(),
    val queuedCount: Int = 0,
    val activeCount: Int = 0,
    val failedCount: Int = 0,
    val completedCount: Int = 0
)
