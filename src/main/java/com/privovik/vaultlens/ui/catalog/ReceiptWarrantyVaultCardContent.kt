/*
 * Draws the warranty row of a vault item card. The left side shows a label above a compact status
 * badge, and the right side holds the actions. The buttons only call the two supplied callbacks
 * and never change the entity themselves. A changed or cleared date therefore has to come back as
 * a new entity before the button label and the clear icon update.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.ui.components.WarrantyStatusBadge

@Composable
internal fun ReceiptWarrantyVaultCardContent(
    entity: ItemEntity,
    onClearWarrantyDate: () -> Unit,
    onEditWarrantyDate: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Warranty Expiration",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The badge gets the raw, possibly null, expiration value, so how an unset date
            // appears depends on the badge.
            WarrantyStatusBadge(warrantyExpiresAt = entity.warrantyExpiresAt, compact = true)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The clear action is only offered once a date has been set
            if (entity.warrantyExpiresAt != null) {
                IconButton(onClick = onClearWarrantyDate) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Clear warranty date",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The edit button is always shown and serves both to set a first date and to change an
            // existing one.
            FilledTonalButton(
                onClick = onEditWarrantyDate,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
            ) {
                // This uses the same null check as the clear icon. A null date shows "Set
                // expiration" with no delete icon, and any stored date shows "Edit expiration"
                // with the delete icon.
                Text(if (entity.warrantyExpiresAt == null) "Set expiration" else "Edit expiration")
            }
        }
    }
}
