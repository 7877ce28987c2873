package com.privovik.vaultlens.ui.capture

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears `keepScreenOn` on the preview view when the walkthrough
 * capture screen leaves composition.
 */
internal class KeepScreenOnDisposable(
    private val previewView: PreviewView,
) : DisposableEffectResult {
    /**
     * Only clears the flag. The view itself stays with its owner.
     */
    override fun dispose() {
        previewView.keepScreenOn = false
    }
}
