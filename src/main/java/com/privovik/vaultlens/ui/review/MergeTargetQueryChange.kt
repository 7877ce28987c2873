/*
 * Writes each new query string into the shared mutable state, replacing the previous value.
 */
package com.privovik.vaultlens.ui.review

import androidx.compose.runtime.MutableState

internal class MergeTargetQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
