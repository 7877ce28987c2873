/*
 * Builds a warning card that names the matched item, adding its brand and model number when
 * present, and hands that same item back through the merge callback when the button is pressed.
 */
package com.privovik.vaultlens.ui.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.ui.theme.VaultSemanticColors

/**
 * Warning shown on a review card when the item looks like a duplicate of [duplicateTarget],
 * with a button to merge into it.
 */
@Composable
internal fun DuplicateMatchContent(
    semantic: VaultSemanticColors,
    onMergeSuggested: (ItemEntity) -> Unit,
    duplicateTarget: ItemEntity,
) {
    val targetName = duplicateTarget.name
    // Blank brand or model parts are dropped before joining, so brand "Acme" with a blank model
    // gives "Acme" with no trailing space, and both blank give an empty string.
    val targetMeta = listOf(duplicateTarget.brand, duplicateTarget.modelNumber)
        .filter(String::isNotBlank)
        .joinToString(" ")

    val message = buildString {
        append("Matches \"")
        append(targetName)
        append("\"")
        // The suffix in parentheses appears only when some meta survived the filter: name "Drill"
        // with meta "Acme X2" yields Matches "Drill" (Acme X2), while blank meta yields just
        // Matches "Drill".
        if (targetMeta.isNotBlank()) {
            append(" (")
            append(targetMeta)
            append(")")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and rely on the heading text beside it.
            Icon(
                imageVector = Icons.Default.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = semantic.onWarningContainer,
            )
            // weight(1f) gives the text column the row width left after the 18dp icon, so long
            // names wrap instead of pushing past the edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Potential Duplicate Detected",
                    color = semantic.onWarningContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = message,
                    color = semantic.onWarningContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The click passes the same duplicateTarget this card was built with to onMergeSuggested,
        // and the label content receives that item too.
        Button(
            onClick = { onMergeSuggested(duplicateTarget) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = semantic.warningAccent,
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            content = { DuplicateMergeLabel(duplicateTarget) },
        )
    }
}
