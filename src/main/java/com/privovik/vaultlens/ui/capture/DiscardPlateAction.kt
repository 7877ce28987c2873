/*
 * Callback that discards a captured plate: it passes the plate and container to
 * cleanupDiscardedPlate, then clears the shared captured-plate state.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.AppContainer

internal class DiscardPlateAction(
    private val plate: CapturedPlatePreview,
    private val container: AppContainer,
    private val capturedPlate: MutableState<CapturedPlatePreview?>,
) : () -> Unit {
    override fun invoke() {
        cleanupDiscardedPlate(container, plate)
        // The preview state is cleared only after the cleanup call has returned.
        capturedPlate.value = null
    }
}
