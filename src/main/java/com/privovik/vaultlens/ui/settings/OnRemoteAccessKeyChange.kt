/*
 * Callback that stores each new remote access key string in shared Compose state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class OnRemoteAccessKeyChange(
    private val remoteAccessKey: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        remoteAccessKey.value = it
    }
}
