/*
 * Binds one target item to a selection callback, so that invoking it passes that item to the
 * callback.
 */
package com.privovik.vaultlens.ui.review

import com.privovik.vaultlens.domain.model.ItemWithMedia

internal class MergeTargetSelectAction(
    private val onSelectTarget: (ItemWithMedia) -> Unit,
    private val target: ItemWithMedia,
) : () -> Unit {
    override fun invoke() {
        onSelectTarget(target)
    }
}
