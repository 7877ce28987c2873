/*
 * Stores each string it receives into the held mutable state, with no checks or trimming.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class ThresholdTextChangedLambda(
    private val thresholdText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        thresholdText.value = value
    }
}
