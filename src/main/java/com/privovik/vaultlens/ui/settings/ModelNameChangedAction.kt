/*
 * Text-field callback that stores each edit of the model name in shared state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class ModelNameChangedAction(
    private val modelNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        modelNameState.value = it
    }
}
