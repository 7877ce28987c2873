/*
 * Copies each new endpoint text into the shared state unchanged, without trimming or validation.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class RemoteEndpointChanged(
    private val remoteEndpoint: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        remoteEndpoint.value = it
    }
}
