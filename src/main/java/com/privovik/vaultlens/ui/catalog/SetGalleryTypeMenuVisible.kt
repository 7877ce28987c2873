/*
 * Callback that shows or hides the gallery type menu by writing the given flag.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

class SetGalleryTypeMenuVisible(
    private val showGalleryTypeMenu: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        showGalleryTypeMenu.value = value
    }
}
