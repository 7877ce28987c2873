/*
 * Gives a no-argument callback that flips a shared Compose boolean state on each call.
 */
package com.privovik.vaultlens.ui.review

import androidx.compose.runtime.MutableState

internal class ToggleReasoningExpanded(
    private val reasoningExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        reasoningExpanded.value = !reasoningExpanded.value
    }
}
