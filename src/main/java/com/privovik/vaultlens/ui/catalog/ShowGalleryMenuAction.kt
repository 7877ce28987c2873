/*
 * No-argument action that opens the gallery menu by passing true to the toggle callback.
 */
package com.privovik.vaultlens.ui.catalog

internal class ShowGalleryMenuAction(
    private val onToggleGalleryMenu: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        onToggleGalleryMenu(true)
    }
}
