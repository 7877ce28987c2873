/*
 * Zero-argument handler that always passes false to onTogglePdfMenu.
 */
package com.privovik.vaultlens.ui.catalog

class TogglePdfMenuCloseAction(
    private val onTogglePdfMenu: (Boolean) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onTogglePdfMenu(false)
    }
}
