/*
 * Callback that stores each new remote bucket-or-path string in shared Compose state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class OnRemoteBucketOrPathChange(
    private val remoteBucketOrPath: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        remoteBucketOrPath.value = it
    }
}
