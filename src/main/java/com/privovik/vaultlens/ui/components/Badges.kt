package com.privovik.vaultlens.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.WarrantyStatus
import com.privovik.vaultlens.ui.review.ReviewQueueUiState
import com.privovik.vaultlens.ui.theme.VaultThemeExtras

/**
 * Small rounded label; the other badges are built on it.
 */
@Composable
fun VaultPillBadge(
    text: String,
    containerColor: Color,
    contentColor: Color,
) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = containerColor,
        contentColor = contentColor
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * AI confidence as a percentage; high confidence (the review queue's threshold) in the verified
 * colours, lower in the warning colours. Nothing is shown without a score.
 */
@Composable
fun ConfidenceBadge(confidence: Float?) {
    if (confidence == null) return
    val semantic = VaultThemeExtras.semantic
    val high = confidence >= ReviewQueueUiState.HIGH_CONFIDENCE_THRESHOLD
    VaultPillBadge(
        text = "AI ${(confidence * 100).toInt()}%",
        containerColor = if (high) semantic.verifiedContainer else semantic.warningContainer,
        contentColor = if (high) semantic.onVerifiedContainer else semantic.onWarningContainer
    )
}

/**
 * "High Value" for an item over the threshold, "Scheduled Rider" once it is on a rider; nothing for
 * an ordinary item.
 */
@Composable
fun HighValueBadge(isHighValue: Boolean, isScheduledRider: Boolean) {
    if (!isHighValue && !isScheduledRider) return
    val semantic = VaultThemeExtras.semantic
    if (isScheduledRider) {
        VaultPillBadge(
            text = "Scheduled Rider",
            containerColor = semantic.verifiedContainer,
            contentColor = semantic.onVerifiedContainer
        )
    } else {
        VaultPillBadge(
            text = "High Value",
            containerColor = semantic.warningContainer,
            contentColor = semantic.onWarningContainer
        )
    }
}

/**
 * Warranty state of an expiry date; compact shows the status name, otherwise the full label with
 * its date or days left.
 */
@Composable
fun WarrantyStatusBadge(warrantyExpiresAt: Long?, compact: Boolean = false) {
    val semantic = VaultThemeExtras.semantic
    val colors = MaterialTheme.colorScheme
    val status = Formatters.computeWarrantyStatus(warrantyExpiresAt)
    val (container, content) = when (status) {
        WarrantyStatus.NONE -> colors.surfaceVariant to colors.onSurfaceVariant
        WarrantyStatus.ACTIVE -> semantic.verifiedContainer to semantic.onVerifiedContainer
        WarrantyStatus.EXPIRING_SOON -> semantic.warningContainer to semantic.onWarningContainer
        WarrantyStatus.EXPIRED -> colors.errorContainer to colors.onErrorContainer
    }
    VaultPillBadge(
        text = if (compact) status.displayName else Formatters.formatWarrantyLabel(warrantyExpiresAt),
        containerColor = container,
        contentColor = content
    )
}
