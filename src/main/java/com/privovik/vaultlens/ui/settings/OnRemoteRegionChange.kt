/*
 * Callback that stores each new remote region string in shared Compose state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class OnRemoteRegionChange(
    private val remoteRegion: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        remoteRegion.value = it
    }
}
