package com.privovik.vaultlens.ui.catalog

/**
 * One-off results of the detail screen's actions.
 */
sealed interface ItemDetailEvent {
    /** showOpenSettings offers a way to the AI settings when the failure came from them. */
    data class ShowMessage(val message: String, val showOpenSettings: Boolean = false) : ItemDetailEvent

    data object NavigateBack : ItemDetailEvent
}
