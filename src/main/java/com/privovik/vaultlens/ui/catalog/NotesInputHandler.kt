/*
 * Text-change callback that stores each new notes string into the shared state unchanged.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class NotesInputHandler(
    private val notes: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        notes.value = newValue
    }
}
