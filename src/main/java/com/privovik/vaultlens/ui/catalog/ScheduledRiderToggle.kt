/*
 * Switch callback that writes the checked value reported by the switch into the shared Boolean
 * state.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class ScheduledRiderToggle(
    private val isScheduledRider: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        isScheduledRider.value = checked
    }
}
