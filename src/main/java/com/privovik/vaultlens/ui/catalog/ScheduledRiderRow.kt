/*
 * Draws a full-width row with a title and explanation on the left and a switch on the right, bound
 * to a shared Boolean state. The switch shows the state's current value. It writes each toggle
 * back through a ScheduledRiderToggle, so whoever owns the state sees the change on the next
 * recomposition.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ScheduledRiderRow(
    isScheduledRider: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all the width the spacer and switch leave, so long text
        // wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Scheduled Policy Rider",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Marks item as High-Value & flags for scheduled endorsement",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The handler is remembered per state object, so recompositions reuse one instance unless
        // a different MutableState is passed in.
        Switch(
            checked = isScheduledRider.value,
            onCheckedChange = remember(isScheduledRider) { ScheduledRiderToggle(isScheduledRider) }
        )
    }
}
