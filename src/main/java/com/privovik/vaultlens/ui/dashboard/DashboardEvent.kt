/*
 * Dashboard one-off events; ShowMessage carries text and an optional settings shortcut flag.
 */
package com.privovik.vaultlens.ui.dashboard

sealed interface DashboardEvent {
    data class ShowMessage(
        val message: String,
        val showOpenSettings: Boolean = false
    ) : DashboardEvent
}
