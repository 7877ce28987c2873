/*
 * Wraps a location-taking callback as a no-argument action that passes the selected location id,
 * possibly null, read when invoked.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

/**
 * Capture mode actions.
 */
internal class AddManualItemAction(
    private val onAddManualItem: (Long?) -> Unit,
    private val selectedLocationId: MutableState<Long?>
) : Function0<Unit> {
  public override fun invoke() {
    this.onAddManualItem(this.selectedLocationId.value)
  }
}
