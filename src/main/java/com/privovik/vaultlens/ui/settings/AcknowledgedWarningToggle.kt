/*
 * Flips the shared acknowledged-warning Boolean on each call, so two calls restore the original
 * value.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class AcknowledgedWarningToggle(
    private val acknowledgedWarning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        acknowledgedWarning.value = !acknowledgedWarning.value
    }
}
