/*
 * Text-change callback that copies each new description string into the shared state, with no
 * filtering.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class DescriptionInputHandler(
    private val description: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        description.value = newValue
    }
}
