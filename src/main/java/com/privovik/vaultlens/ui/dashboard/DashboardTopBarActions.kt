/*
 * Renders a tappable pill inside a top-bar row that navigates to the queue, with its colours
 * chosen from the dashboard state's online flag.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privovik.vaultlens.ui.theme.VaultThemeExtras

@Composable
internal fun DashboardTopBarActions(
    onNavigateToQueue: () -> Unit,
    state: State<DashboardUiState>,
    scope: RowScope
) = with(scope) {
    val semantic = VaultThemeExtras.semantic
    // A 999 dp radius is larger than half of any pill height here, so Compose clamps it and both
    // ends become full semicircles.
    val pillShape = RoundedCornerShape(999.dp)
    // Pill colours reflect whether the app is currently online.
    Surface(
        onClick = onNavigateToQueue,
        modifier = Modifier.padding(end = 12.dp),
        shape = pillShape,
        color = if (state.value.isOnline) {
            semantic.verifiedContainer
        } else {
            semantic.warningContainer
        },
        contentColor = if (state.value.isOnline) {
            semantic.onVerifiedContainer
        } else {
            semantic.onWarningContainer
        }
    ) {
        // The same State object is passed down, so the content reads current values itself.
        QueueButtonContent(state)
    }
}
