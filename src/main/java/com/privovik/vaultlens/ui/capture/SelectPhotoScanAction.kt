/*
 * Turns the photo-scan callback into a no-argument action, supplying the selected location id
 * current at click time.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState

/**
 * Capture mode actions.
 */
internal class SelectPhotoScanAction(
    private val onSelectPhotoScan: (Long?) -> Unit,
    private val selectedLocationId: MutableState<Long?>
) : Function0<Unit> {
  public override fun invoke() {
    this.onSelectPhotoScan(this.selectedLocationId.value)
  }
}
