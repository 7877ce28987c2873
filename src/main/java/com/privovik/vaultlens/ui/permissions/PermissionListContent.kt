/*
 * Draws one row per entry in permissions, in list order, showing that entry's icon, label, status
 * text and status icon. Whether each entry counts as granted is worked out anew on every
 * recomposition by calling hasPermission with the given context. Reading refreshTrigger ties this
 * list to that state, so a caller that changes its value makes every row re-check its permission.
 * An empty list draws an empty padded column.
 */
package com.privovik.vaultlens.ui.permissions

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PermissionListContent(
    permissions: List<String>,
    refreshTrigger: MutableState<Int>,
    context: Context
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Reading the trigger makes this list recompose when permissions are re-checked.
        val triggerValue = refreshTrigger.value
        permissions.forEach { permission ->
            val granted = hasPermission(context, permission) && triggerValue >= 0
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The leading icon has no content description because the label text beside it
                // already names the permission.
                Icon(
                    imageVector = iconForPermission(permission),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                // The weight lets the label column take all width left over by the two 20 dp
                // icons, which keeps the status icon at the row's right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = labelForPermission(permission),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium
                    )
                    // The status wording and its colour both follow the same granted flag, so they
                    // always agree.
                    Text(
                        text = if (granted) "Granted" else "Required for capture",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (granted) {
                            MaterialTheme.colorScheme.secondary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
                // Unlike the leading icon, this icon has a "Granted" or "Missing" description, so
                // accessibility services can read out each row's state.
                Icon(
                    imageVector = if (granted) {
                        Icons.Rounded.CheckCircle
                    } else {
                        Icons.Rounded.RadioButtonUnchecked
                    },
                    contentDescription = if (granted) "Granted" else "Missing",
                    modifier = Modifier.size(20.dp),
                    tint = if (granted) {
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.outline
                    }
                )
            }
        }
    }
}
