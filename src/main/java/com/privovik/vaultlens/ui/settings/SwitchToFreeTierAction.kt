/*
 * Clears editor focus, then calls switchToFreeTierAndTest with the API key read from shared state
 * at call time.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class SwitchToFreeTierAction(
    private val focusManager: FocusManager,
    private val viewModel: SettingsExportViewModel,
    private val apiKeyState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        viewModel.switchToFreeTierAndTest(apiKeyState.value)
    }
}
