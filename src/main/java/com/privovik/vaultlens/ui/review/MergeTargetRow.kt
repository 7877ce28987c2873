/*
 * Draws one item as a single row: a 44 dp thumbnail, then a column with the item's name and
 * location path, then its formatted unit value at the end. The row is a composable lambda built
 * from one item and the app container, and the thumbnail loads its image through the container's
 * media storage helper. The name and the path are each cut to one line with an ellipsis.
 */
package com.privovik.vaultlens.ui.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.ui.components.ItemThumbnail

internal class MergeTargetRow(
    private val target: ItemWithMedia,
    private val container: AppContainer,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Prefer the thumbnail, fall back to the full-size photo file
            ItemThumbnail(
                path = target.primaryPhoto?.thumbnailPath ?: target.primaryPhoto?.filePath,
                mediaStorageHelper = container.mediaStorageHelper,
                modifier = Modifier.size(44.dp),
                contentDescription = target.item.name,
            )
            // Weight 1 gives the text column whatever width the thumbnail and the value leave, so
            // a long name is truncated instead of pushing the value off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    target.item.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank location path, including one made only of spaces, shows as Unassigned
                // rather than as an empty line.
                val path =
                    target.locationPath.ifBlank {
                        "Unassigned"
                    }
                Text(
                    path,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Formats effectiveUnitValue with the item's own currency, and this text has no line
            // limit.
            val itemValue = Formatters.formatCurrency(target.item.effectiveUnitValue, target.item.currency)
            Text(
                itemValue,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
