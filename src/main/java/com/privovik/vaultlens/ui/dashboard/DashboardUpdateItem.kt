/*
 * Draws a full-width, tertiary-coloured card that announces an available update and shows its
 * version name. Tapping anywhere on the card only asks the container's update manager to open its
 * update dialog. Inside, a row places a fixed-size leading icon, a weighted text column and a
 * fixed-size trailing arrow.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.update.VaultLensUpdateChecker

@Composable
internal fun DashboardUpdateItem(
    container: AppContainer,
    availableUpdate: VaultLensUpdateChecker.UpdateInfo,
    scope: LazyItemScope
) = with(scope) {
    // The whole card is the click target. What the dialog shows or installs is decided by
    // updateManager, not here.
    Card(
        onClick = { container.updateManager.openUpdateDialog() },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // contentDescription is null because the title text next to it already carries the
            // meaning for screen readers.
            Icon(
                imageVector = Icons.Default.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
            // weight(1f) gives the column all the width left after the two icons and the spacing,
            // which pushes the arrow to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The version name is put after a literal "v", so versionName "2.4.1" reads
                // "Update Available: v2.4.1".
                Text(
                    text = "Update Available: v${availableUpdate.versionName}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                // Alpha 0.88 keeps the card's content hue but dims the subtitle slightly below the
                // title.
                Text(
                    text = "Tap to view release notes and install in-app",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.88f)
                )
            }
            // Unlike the leading icon, the arrow has a description, so accessibility services
            // announce it as "View Update".
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "View Update",
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
