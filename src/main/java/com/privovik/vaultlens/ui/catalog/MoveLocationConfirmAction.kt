/*
 * Reads the selected id when invoked and passes it to the callback; when nothing is selected, no
 * call is made.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

internal class MoveLocationConfirmAction(
    private val onSelectLocation: (Long) -> Unit,
    private val selectedId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value?.let(onSelectLocation)
    }
}
