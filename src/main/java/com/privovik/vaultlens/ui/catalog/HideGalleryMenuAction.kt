/*
 * No-argument action that closes the gallery menu by passing false to the toggle callback.
 */
package com.privovik.vaultlens.ui.catalog

internal class HideGalleryMenuAction(
    private val onToggleGalleryMenu: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        onToggleGalleryMenu(false)
    }
}
