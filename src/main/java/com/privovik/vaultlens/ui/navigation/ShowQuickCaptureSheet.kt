/*
 * Sets the shared quick capture sheet flag to true, and nothing here resets it.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.runtime.MutableState

private class ShowQuickCaptureSheet(
    private val showQuickCaptureSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showQuickCaptureSheet.value = true
    }
}
