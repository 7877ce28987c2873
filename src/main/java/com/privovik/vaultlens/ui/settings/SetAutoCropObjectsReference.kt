/*
 * Passes each Boolean it receives straight to the view model's setAutoCropObjects.
 */
package com.privovik.vaultlens.ui.settings

internal class SetAutoCropObjectsReference(private val viewModel: SettingsExportViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setAutoCropObjects(enabled) }
}
