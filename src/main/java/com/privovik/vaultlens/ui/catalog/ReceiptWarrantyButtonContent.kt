/*
 * Draws the inside of a warranty-date button: a small decorative calendar icon, a gap, then a
 * label that depends on whether the item already has a warranty expiry.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.data.local.ItemEntity

private class ReceiptWarrantyButtonContent(
    private val item: ItemEntity,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(
            imageVector = Icons.Default.CalendarToday,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(Modifier.width(6.dp))
        // A null warrantyExpiresAt means no date is stored, so the label offers "Set Date"; any
        // stored date shows "Change" instead.
        Text(
            if (item.warrantyExpiresAt == null) {
                "Set Date"
            } else {
                "Change"
            }
        )
    }
}
