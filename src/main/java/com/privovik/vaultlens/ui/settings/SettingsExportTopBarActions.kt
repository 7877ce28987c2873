/*
 * Builds the export screen's top bar action from the view model, its UI state and three editable
 * text states, handing all of them to SaveAndApplyAiAction, which becomes the button's click
 * handler. The class only keeps references, and invoke must run inside a composition.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

// Action slot of the export screen's top app bar: a single text button that submits the current form values.
internal class SettingsExportTopBarActions(
    private val focusManager: FocusManager,
    private val viewModel: SettingsExportViewModel,
    private val state: State<SettingsExportUiState>,
    private val apiKey: MutableState<String>,
    private val modelName: MutableState<String>,
    private val localBaseUrl: MutableState<String>
) {
    @Composable
    operator fun invoke(topAppBar: RowScope) {
        // The state holders themselves are passed on, not their current values, so the handler
        // gets the same states the form edits; a new handler object is built on each
        // recomposition.
        TextButton(
            onClick = SaveAndApplyAiAction(
                focusManager = focusManager,
                viewModel = viewModel,
                uiState = state,
                apiKey = apiKey,
                modelName = modelName,
                localBaseUrl = localBaseUrl
            ),
            content = { Text("Save & Apply") }
        )
    }
}
