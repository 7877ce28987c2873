/*
 * Callback that shows or hides the PDF type menu by writing the given flag.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

class SetPdfTypeMenuVisible(
    private val showPdfTypeMenu: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        showPdfTypeMenu.value = value
    }
}
