/*
 * Reads the threshold text from the held state at call time, so the latest write is what reaches
 * updateHighValueThreshold, still as a string.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class UpdateHighValueThresholdAction(
    private val viewModel: SettingsExportViewModel,
    private val thresholdText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateHighValueThreshold(thresholdText.value)
    }
}
