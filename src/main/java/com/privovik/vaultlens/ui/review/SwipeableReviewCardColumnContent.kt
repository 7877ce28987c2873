/*
 * Renders the body of a review card for one item inside a caller's ColumnScope. It shows, in
 * order, a header with thumbnail, name, location and badges; optional brand, model and serial
 * lines; purchase and replacement prices; an optional duplicate-match banner; a collapsible AI
 * reasoning section; and a wrapping row of actions. It keeps no state of its own: the reasoning
 * toggle reads and flips the caller-owned reasoningExpanded, and each button forwards to a caller
 * lambda. Sections and badges backed by optional data appear only when that data is present or
 * non-blank.
 */
package com.privovik.vaultlens.ui.review

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.ui.components.ConfidenceBadge
import com.privovik.vaultlens.ui.components.HighValueBadge
import com.privovik.vaultlens.ui.components.ItemThumbnail
import com.privovik.vaultlens.ui.components.VaultPillBadge
import com.privovik.vaultlens.ui.theme.VaultSemanticColors

/**
 * The item fields (name, category, prices, serial, reasoning) come from item, while photo,
 * location path and duplicate target come from itemWithMedia. The receiver means this can only be
 * called from inside a Column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SwipeableReviewCardColumnContent(
    item: ItemEntity,
    itemWithMedia: ItemWithMedia,
    container: AppContainer,
    onPreviewPhoto: () -> Unit,
    semantic: VaultSemanticColors,
    onMergeSuggested: (ItemEntity) -> Unit,
    reasoningExpanded: MutableState<Boolean>,
    onApprove: () -> Unit,
    onEdit: () -> Unit,
    hasApprovedTargets: Boolean,
    onDiscard: () -> Unit,
    onPickMergeTarget: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(all = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Prefer the thumbnail, fall back to the full-size photo
            val thumbPath = itemWithMedia.primaryPhoto?.thumbnailPath ?: itemWithMedia.primaryPhoto?.filePath
            // The tap to preview is enabled only when a thumbnail or file path exists, so a card
            // with no photo does not react to taps. When both paths are null, ItemThumbnail
            // receives null.
            ItemThumbnail(
                path = thumbPath,
                mediaStorageHelper = container.mediaStorageHelper,
                contentDescription = item.name,
                modifier = Modifier
                    .size(size = 76.dp)
                    .clip(shape = RoundedCornerShape(10.dp))
                    .clickable(
                        enabled = thumbPath != null,
                        onClick = onPreviewPhoto
                    )
            )
            // Weight 1f gives the text column all the width left after the fixed 76dp thumbnail
            // and the 12dp gap.
            Column(
                modifier = Modifier
                    .weight(weight = 1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Capped at two lines with an ellipsis so a long name cannot push the location and
                // badges far down the card.
                Text(
                    text = item.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Place,
                        contentDescription = null,
                        modifier = Modifier
                            .size(size = 14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // ifBlank also catches whitespace-only paths, so "  " shows the fallback text
                    // rather than an empty line.
                    Text(
                        text = itemWithMedia.locationPath.ifBlank { "Unassigned location" },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // FlowRow wraps the badges onto extra lines when they exceed the column width
                // instead of clipping them. It is the reason for the ExperimentalLayoutApi opt-in.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A blank category falls back to "General", so this pill is always shown.
                    VaultPillBadge(
                        text = item.category.ifBlank { "General" },
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    ConfidenceBadge(
                        confidence = item.aiConfidence
                    )
                    HighValueBadge(
                        isHighValue = item.isHighValue,
                        isScheduledRider = item.isScheduledRider
                    )
                    // The check is case-insensitive, so captions such as "crop 2" or "Cropped from
                    // shelf" both add the badge. A missing photo or caption makes the chain null,
                    // and `== true` treats that as false.
                    if (itemWithMedia.primaryPhoto?.caption?.contains("Crop", ignoreCase = true) == true) {
                        VaultPillBadge(
                            text = "Cropped",
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                    // Only quantities above one get a badge. For example, quantity 3 shows "Qty
                    // 3", while 1 or 0 shows nothing.
                    if (item.quantity > 1) {
                        VaultPillBadge(
                            text = "Qty ${item.quantity}",
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
            }
        }
        // Blank parts are dropped before joining, so no separator is left dangling. Brand "Sony"
        // with a blank model gives "Sony", and with model "A7" gives "Sony • A7".
        val brandModel = listOf(item.brand, item.modelNumber)
            .filter { it.isNotBlank() }
            .joinToString(" • ")
        // The whole block is skipped when both texts are blank, so no empty column adds extra
        // spacing to the card.
        if (brandModel.isNotBlank() || item.serialNumber.isNotBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                if (brandModel.isNotBlank()) {
                    Text(
                        text = brandModel,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                if (item.serialNumber.isNotBlank()) {
                    Text(
                        text = "S/N: ${item.serialNumber}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        // Two columns with equal weight split the row width evenly between the two prices.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .weight(weight = 1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Purchase Price",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Both prices are formatted with the item's own currency code, so the two values
                // always share a currency.
                Text(
                    text = Formatters.formatCurrency(item.purchasePrice, item.currency),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
            }
            Column(
                modifier = Modifier
                    .weight(weight = 1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Est. Replacement",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = Formatters.formatCurrency(item.replacementValue, item.currency),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // Copying the target to a local val lets the null check below smart-cast it to non-null
        // for DuplicateMatchContent.
        val mergeTarget = itemWithMedia.duplicateTarget
        if (mergeTarget != null) {
            // The banner uses the semantic warning palette, and its border is the warning accent
            // at 60% alpha so it reads softer than the accent itself.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = semantic.warningContainer,
                border = BorderStroke(
                    width = 1.dp,
                    color = semantic.warningAccent.copy(alpha = 0.6f)
                )
            ) {
                // onMergeSuggested is handed to the banner along with the non-null target.
                DuplicateMatchContent(semantic, onMergeSuggested, mergeTarget)
            }
        }
        // With blank reasoning the entire section, header included, is omitted rather than shown
        // collapsed.
        if (item.aiReasoning.isNotBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The whole header row is the toggle's tap target. Clip comes before clickable so
                // the ripple follows the rounded corners. Padding comes after it so the padded
                // area is also tappable.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape = RoundedCornerShape(8.dp))
                        .clickable(onClick = ToggleReasoningExpanded(reasoningExpanded))
                        .padding(horizontal = 2.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier
                                .size(size = 15.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = "AI Reasoning",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    // The chevron and its content description both read the same state value, so
                    // the icon and the accessibility label stay in step.
                    Icon(
                        imageVector = if (reasoningExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = if (reasoningExpanded.value) "Collapse" else "Expand",
                        modifier = Modifier
                            .size(size = 18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The section animates in and out with reasoningExpanded. The value returned by
                // ReasoningCardContent(item) is invoked with the AnimatedVisibilityScope as its
                // argument.
                AnimatedVisibility(visible = reasoningExpanded.value) { ReasoningCardContent(item)(this) }
            }
        }
        // The divider separates the item details above from the action buttons below.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant
        )
        // The buttons wrap onto a second line on narrow widths instead of being squeezed or
        // clipped.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Approve is the only filled button. It uses the semantic verified accent with white
            // text.
            Button(
                onClick = onApprove,
                colors = ButtonDefaults.buttonColors(
                    containerColor = semantic.verifiedAccent,
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(
                    horizontal = 12.dp,
                    vertical = 6.dp
                )
            ) {
                Text(text = "Approve")
            }
            OutlinedButton(
                onClick = onEdit,
                contentPadding = PaddingValues(
                    horizontal = 12.dp,
                    vertical = 6.dp
                )
            ) {
                Text(text = "Edit")
            }
            // Merge is offered only when hasApprovedTargets is true. Its click handler is built by
            // MergeSuggestionAction from itemWithMedia and both merge callbacks.
            if (hasApprovedTargets) {
                OutlinedButton(
                    onClick = MergeSuggestionAction(itemWithMedia, onMergeSuggested, onPickMergeTarget),
                    contentPadding = PaddingValues(
                        horizontal = 12.dp,
                        vertical = 6.dp
                    )
                ) {
                    Text(text = "Merge")
                }
            }
            // Discard is a text button in the theme's error colour. Its horizontal padding is 10dp
            // rather than the 12dp used by the other buttons.
            TextButton(
                onClick = onDiscard,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                ),
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                    vertical = 6.dp
                )
            ) {
                Text(text = "Discard")
            }
        }
    }
}
