/*
 * Promotes each pending item whose confidence meets minConfidence and which has no
 * possible-duplicate link to APPROVED, recomputing its high-value flag and timestamp and bumping
 * the caller-visible approvedCount.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.domain.model.ItemStatus
import kotlin.jvm.internal.Ref

// Approves every pending item that meets the confidence bar and is not flagged as a possible duplicate.
internal suspend fun InventoryRepository.approveQualifyingPendingItems(pending: List<ItemEntity>, minConfidence: Float, db: VaultLensDatabase, threshold: Double, now: Long, approvedCount: Ref.IntRef) {
    for (item in pending) {
        // A missing score counts as 0, so unscored items pass only when minConfidence is 0 or
        // below.
        val conf = item.aiConfidence ?: 0f
        if (conf >= minConfidence && item.possibleDuplicateOfId == null) {
            db.itemDao().update(item.copy(
                status = ItemStatus.APPROVED,
                isHighValue = computeIsHighValue(item, threshold),
                updatedAt = now,
            ))
            approvedCount.element++
        }
    }
}
