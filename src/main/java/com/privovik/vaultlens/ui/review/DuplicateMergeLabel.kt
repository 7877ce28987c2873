package com.privovik.vaultlens.ui.review

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.privovik.vaultlens.data.local.ItemEntity

/**
 * Label of the merge button on a duplicate warning; it names the item the pending one merges into.
 */
@Composable
internal fun DuplicateMergeLabel(duplicateTarget: ItemEntity) {
    Text(
        text = "Merge into \"${duplicateTarget.name}\"",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
