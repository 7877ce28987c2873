/*
 * Tier-picker callback forwarding the chosen Gemini tier to the view model together with the
 * currently typed API key.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.domain.model.GeminiTier

internal class GeminiTierSelectedAction(
    private val viewModel: SettingsExportViewModel,
    private val apiKeyState: MutableState<String>
) : (GeminiTier) -> Unit {
    override fun invoke(tier: GeminiTier) {
        viewModel.setGeminiTier(tier, apiKeyState.value)
    }
}
