/*
 * Defines one-shot queue messages, optionally flagged to offer an open-settings action.
 */
package com.privovik.vaultlens.ui.queue

sealed interface OfflineQueueEvent {
    data class ShowMessage(
        val message: String,
        val showOpenSettings: Boolean = false
    ) : OfflineQueueEvent
}
