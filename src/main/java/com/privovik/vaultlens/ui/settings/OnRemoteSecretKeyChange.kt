/*
 * Callback that stores each new remote secret key string in shared Compose state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class OnRemoteSecretKeyChange(
    private val remoteSecretKey: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        remoteSecretKey.value = it
    }
}
