/*
 * Builds the merge callback for a review item, which either uses the suggested duplicate or asks
 * for a target.
 */
package com.privovik.vaultlens.ui.review

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.ItemWithMedia

internal class MergeSuggestionAction(
    private val itemWithMedia: ItemWithMedia,
    private val onMergeSuggested: (ItemEntity) -> Unit,
    private val onPickMergeTarget: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // let returns Unit when a target exists, so the picker runs only when duplicateTarget is
        // null.
        itemWithMedia.duplicateTarget?.let(onMergeSuggested) ?: onPickMergeTarget()
    }
}
