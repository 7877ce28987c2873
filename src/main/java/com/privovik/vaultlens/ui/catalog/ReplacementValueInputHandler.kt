/*
 * Replacement-value text callback: each edit goes through filterDecimalInput, and only the result
 * is stored.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class ReplacementValueInputHandler(
    private val replacementValueText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        replacementValueText.value = filterDecimalInput(newValue)
    }
}
