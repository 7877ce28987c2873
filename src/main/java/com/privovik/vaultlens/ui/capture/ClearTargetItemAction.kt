/*
 * No-argument callback that clears the chosen target item by writing null to the shared id state.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

internal class ClearTargetItemAction(
    private val selectedTargetItemId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedTargetItemId.value = null
    }
}
