/*
 * Binds the video walkthrough callback to the shared selected location id, passing the value it
 * holds when invoked, possibly null.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

/**
 * Capture mode actions.
 */
internal class SelectVideoWalkthroughAction(
    private val onSelectVideoWalkthrough: (Long?) -> Unit,
    private val selectedLocationId: MutableState<Long?>
) : Function0<Unit> {
  public override fun invoke() {
    this.onSelectVideoWalkthrough(this.selectedLocationId.value)
  }
}
