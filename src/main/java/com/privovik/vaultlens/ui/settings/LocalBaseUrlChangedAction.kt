/*
 * Text-field callback that stores each edit of the local base URL in shared state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class LocalBaseUrlChangedAction(
    private val localBaseUrlState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        localBaseUrlState.value = it
    }
}
