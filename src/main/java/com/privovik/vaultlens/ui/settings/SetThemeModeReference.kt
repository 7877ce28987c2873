/*
 * Wraps setThemeMode on the view model as a callback taking a ThemeMode, forwarding each value
 * unchanged.
 */
package com.privovik.vaultlens.ui.settings

import com.privovik.vaultlens.domain.model.ThemeMode

internal class SetThemeModeReference(private val viewModel: SettingsExportViewModel) : (ThemeMode) -> Unit {
    override fun invoke(themeMode: ThemeMode) { viewModel.setThemeMode(themeMode) }
}
