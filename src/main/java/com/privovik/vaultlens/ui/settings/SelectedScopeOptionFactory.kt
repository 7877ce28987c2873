/*
 * Each call creates a separate Compose state for the export scope option, starting at ENTIRE_HOME,
 * so separate calls never share one holder.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedScopeOptionFactory : () -> MutableState<ExportScopeOption> {
    override fun invoke(): MutableState<ExportScopeOption> =
        mutableStateOf(ExportScopeOption.ENTIRE_HOME)
}
