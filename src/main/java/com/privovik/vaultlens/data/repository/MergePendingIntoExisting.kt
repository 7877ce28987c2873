/*
 * Merges a pending item into an existing target item. The target keeps its own values and takes
 * the pending item's values where its own are empty. The notes of both items are joined. The
 * pending item's attachments then move to the target, and the pending item is deleted.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.VaultLensDatabase

internal suspend fun mergePendingIntoExisting(
    db: VaultLensDatabase,
    pendingItemId: Long,
    targetItemId: Long,
    repository: InventoryRepository,
    threshold: Double,
) {
    // If either item is missing, nothing is changed.
    val pending = db.itemDao().getById(pendingItemId) ?: return
    val target = db.itemDao().getById(targetItemId) ?: return
    val now = System.currentTimeMillis()
    val mergedNotes = buildString {
        if (target.notes.isNotBlank()) append(target.notes.trim())
        // Pending notes are skipped when the target's notes already contain them, so target
        // "Boxed" plus pending " Boxed " gives just "Boxed".
        if (pending.notes.isNotBlank() && !target.notes.contains(pending.notes.trim())) {
            if (isNotEmpty()) append("\n")
            append(pending.notes.trim())
        }
    }
    // Blank or missing fields on the target are filled from the pending item.
    val mergedTarget = target.copy(
        name = target.name.ifBlank { pending.name },
        category = if (target.category.isBlank() || target.category == "General") pending.category.ifBlank { target.category } else target.category,
        brand = target.brand.ifBlank { pending.brand },
        modelNumber = target.modelNumber.ifBlank { pending.modelNumber },
        serialNumber = target.serialNumber.ifBlank { pending.serialNumber },
        description = target.description.ifBlank { pending.description },
        purchasePrice = target.purchasePrice ?: pending.purchasePrice,
        replacementValue = target.replacementValue ?: pending.replacementValue,
        purchaseDateMillis = target.purchaseDateMillis ?: pending.purchaseDateMillis,
        warrantyExpiresAt = target.warrantyExpiresAt ?: pending.warrantyExpiresAt,
        priceSourceUrl = target.priceSourceUrl ?: pending.priceSourceUrl,
        priceUpdatedAt = target.priceUpdatedAt ?: pending.priceUpdatedAt,
        notes = mergedNotes,
        updatedAt = now,
    )
    // The flag is computed from the merged fields, so values taken from the pending item count
    // toward it.
    val withScore = mergedTarget.copy(
        isHighValue = repository.computeIsHighValue(mergedTarget, threshold),
    )
    db.itemDao().update(withScore)
    // Attachments are moved to the target before the pending row is deleted, so none stay tied to
    // the removed item.
    db.mediaAttachmentDao().reassignAttachments(pendingItemId, targetItemId)
    db.itemDao().deleteById(pendingItemId)
}
