/*
 * Adapts the serial OCR callback to a no-argument action that forwards the selected location id,
 * possibly null, when invoked.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

/**
 * Capture mode actions.
 */
internal class SelectSerialOcrAction(
    private val onSelectSerialOcr: (Long?) -> Unit,
    private val selectedLocationId: MutableState<Long?>
) : Function0<Unit> {
  public override fun invoke() {
    this.onSelectSerialOcr(this.selectedLocationId.value)
  }
}
