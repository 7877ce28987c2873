/*
 * Shows a back button only when back navigation is allowed. Tapping it clears focus, saves the AI
 * fields, and then calls the completion callback with null. The saved fields are the provider from
 * the latest UI state and the current text of the three shared field states. These states are read
 * inside the click handler, so the saved values are the ones present at tap time, not at
 * composition.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

internal class NavigationIcon(
    private val canNavigateBack: Boolean,
    private val focusManager: FocusManager,
    private val viewModel: SettingsExportViewModel,
    private val onDone: (String?) -> Unit,
    private val uiState: State<SettingsExportUiState>,
    private val apiKey: MutableState<String>,
    private val modelName: MutableState<String>,
    private val localBaseUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // When canNavigateBack is false nothing is composed, so the navigation slot stays empty.
        if (canNavigateBack) {
            IconButton(
                onClick = {
                    focusManager.clearFocus()
                    viewModel.saveAiSettings(
                        uiState.value.settings.aiProvider,
                        apiKey.value,
                        modelName.value,
                        localBaseUrl.value,
                    )
                    onDone(null)
                },
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        }
    }
}
