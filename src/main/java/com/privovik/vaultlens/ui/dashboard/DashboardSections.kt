/*
 * Draws the dashboard's cards and buttons from values the view model has already computed. Each
 * section reads fields of DashboardUiState or a LocationRollup, formats money with Formatters in
 * the given currency code, and passes taps out through callbacks. No section keeps state of its
 * own or does arithmetic on the data, so a change to what a total means belongs in the view model.
 * Full amounts use formatCurrency, and the smaller cards use formatCurrencyCompact.
 * QueueButtonContent is the only section that takes a State instead of a plain value, so it reads
 * the state inside itself.
 */
package com.privovik.vaultlens.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.LocationRollup
import com.privovik.vaultlens.domain.model.LocationType
import com.privovik.vaultlens.ui.theme.VaultThemeExtras

/**
 * Inside the top-bar pill: online or offline, plus the jobs that are running, waiting or failed.
 */
@Composable
internal fun QueueButtonContent(state: State<DashboardUiState>) {
    // Both values are read through state.value inside this composable, so Compose records the read
    // here and recomposes this row whenever the dashboard state changes.
    val online = state.value.isOnline
    val attention = state.value.attentionJobsCount
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon has a null contentDescription because the text beside it already says whether
        // the app is online.
        Icon(
            imageVector = if (online) Icons.Default.Cloud else Icons.Default.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        // The count is added only when it is positive. With 3 jobs online the label reads "Online
        // · 3"; with 0 jobs offline it reads just "Offline".
        Text(
            text = (if (online) "Online" else "Offline") + if (attention > 0) " · $attention" else "",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Shows state.missingAiConfigMessage, which is the same settings text that refreshAllPrices shows,
 * with no condition of its own. The caller decides when the banner appears, and the whole card is
 * the tap target to the AI settings.
 */
@Composable
internal fun AiConfigBanner(state: DashboardUiState, onOpenAiSettings: () -> Unit) {
    // Container and content colors come as a matched pair from the semantic palette, so the text
    // keeps its contrast on the warning background.
    val semantic = VaultThemeExtras.semantic
    Card(
        onClick = onOpenAiSettings,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = semantic.warningContainer,
            contentColor = semantic.onWarningContainer
        )
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(Icons.Default.Warning, contentDescription = null)
            Text(state.missingAiConfigMessage, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Shows totals over the approved items. The item count counts records, while the unit count adds
 * up quantities with each one floored at 1 by the view model. For example, two items with
 * quantities 3 and 0 read "2 items · 4 units".
 */
@Composable
internal fun VaultTotalsCard(state: DashboardUiState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("Total Replacement Value", style = MaterialTheme.typography.labelLarge)
            Text(
                text = Formatters.formatCurrency(state.totalReplacementValue, state.currency),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Purchase total ${Formatters.formatCurrency(state.totalPurchaseValue, state.currency)}",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "${state.totalItemCount} items · ${state.totalUnitCount} units",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The rider count is taken over all approved items, not only the high-value ones. So "2 at or
 * above … · 5 on scheduled riders" is a possible line. The compact total on the right sums only
 * the high-value items.
 */
@Composable
internal fun HighValueSummaryCard(state: DashboardUiState, onClick: () -> Unit) {
    val semantic = VaultThemeExtras.semantic
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = semantic.warningContainer,
            contentColor = semantic.onWarningContainer
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(Icons.Default.Shield, contentDescription = null, tint = semantic.warningAccent)
            // The text column takes the leftover width, so the amount on the right keeps its
            // natural size and the column is what narrows on small screens.
            Column(modifier = Modifier.weight(1f)) {
                Text("High-Value Items", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    text = "${state.highValueItemCount} at or above " +
                        Formatters.formatCurrency(state.highValueThreshold, state.currency) +
                        " · ${state.scheduledRiderCount} on scheduled riders",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                text = Formatters.formatCurrencyCompact(state.highValueTotalValue, state.currency),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shows three equal-width buttons; the review label carries the pending count, for example "Review
 * (5)".
 */
@Composable
internal fun QuickActionsSection(
    pendingReviewCount: Int,
    onRefreshPrices: () -> Unit,
    onNavigateToExport: () -> Unit,
    onNavigateToReview: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        QuickActionButton(Icons.Default.FactCheck, "Review ($pendingReviewCount)", onNavigateToReview)
        QuickActionButton(Icons.Default.PriceChange, "Refresh Prices", onRefreshPrices)
        QuickActionButton(Icons.Default.IosShare, "Export", onNavigateToExport)
    }
}

/**
 * Declared on RowScope so it can use Modifier.weight, which gives each button an equal share of
 * the row. maxLines = 1 keeps the three buttons the same height by cutting long labels instead of
 * wrapping them.
 */
@Composable
private fun RowScope.QuickActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    FilledTonalButton(onClick = onClick, modifier = Modifier.weight(1f)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

/**
 * Shows one location: an icon for its type, the name, the item count, and the compact replacement
 * total in the currency passed by the caller.
 */
@Composable
internal fun LocationCard(rollup: LocationRollup, currency: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The when on LocationType has no else branch. Adding an enum value therefore stops
            // this from compiling until an icon is chosen for it.
            Icon(
                imageVector = when (rollup.location.type) {
                    LocationType.PROPERTY -> Icons.Default.Home
                    LocationType.ROOM -> Icons.Default.MeetingRoom
                    LocationType.CONTAINER -> Icons.Default.Inventory2
                },
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(rollup.location.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // The high-value part appears only when positive: "12 items · 2 high value", or
                // just "12 items".
                Text(
                    text = "${rollup.totalItemCount} items" +
                        if (rollup.highValueCount > 0) " · ${rollup.highValueCount} high value" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = Formatters.formatCurrencyCompact(rollup.totalReplacementValue, currency),
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}
