/*
 * Zero-argument handler that always passes true to onTogglePdfMenu.
 */
package com.privovik.vaultlens.ui.catalog

class TogglePdfMenuOpenAction(
    private val onTogglePdfMenu: (Boolean) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onTogglePdfMenu(true)
    }
}
