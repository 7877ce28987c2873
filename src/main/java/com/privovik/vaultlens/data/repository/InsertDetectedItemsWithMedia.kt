/*
 * Each detected item is checked for duplicates against a scoped slice of existing items and
 * inserted as PENDING_REVIEW, with a link to any match. It then gets up to two media attachments:
 * its own crop when perItemCrops has one at its index, and always a link to the shared source
 * photo or video. existingNonArchived is changed in place, so each new item becomes a duplicate
 * candidate for the items after it, and the caller sees the grown list. Video captions carry a
 * timestamp label.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.remote.DetectedItemDto
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.util.CroppedObjectResult

// Inserts each detected item with its crop (if any) and a link to the source media.
internal suspend fun InventoryRepository.insertDetectedItemsWithMedia(detected: List<DetectedItemDto>, existingNonArchived: MutableList<ItemEntity>, job: PendingAnalysisJobEntity, normalizedCurrency: String, now: Long, db: VaultLensDatabase, perItemCrops: List<CroppedObjectResult?>, attachmentType: AttachmentType, relPath: String, thumbRel: String?, mt: String, size: Long, sha: String, wPx: Int?, hPx: Int?, durationMs: Long?, highValueThreshold: Double) {
    detected.forEachIndexed { idx, dto ->
        val dupScope = filterDedupScope(existingNonArchived, job.targetLocationId, dto.serialNumber)
        // The match's id becomes possibleDuplicateOfId, which later stops
        // approveQualifyingPendingItems from auto-approving this item.
        val dup = duplicateDetector.findDuplicate(dto.name, dto.brand, dto.modelNumber, dto.serialNumber, dupScope)
        val baseEntity = ItemEntity(
            locationId = job.targetLocationId,
            name = dto.name,
            category = dto.category,
            brand = dto.brand,
            modelNumber = dto.modelNumber,
            serialNumber = dto.serialNumber,
            quantity = dto.quantity.coerceAtLeast(1),
            condition = dto.condition,
            status = ItemStatus.PENDING_REVIEW,
            currency = normalizedCurrency,
            purchasePrice = dto.purchasePrice,
            replacementValue = dto.estimatedReplacementCost,
            purchaseDateMillis = dto.purchaseDateMillis,
            notes = dto.notes,
            aiConfidence = dto.confidenceScore,
            aiReasoning = dto.aiReasoning,
            sourceJobId = job.id,
            possibleDuplicateOfId = dup?.id,
            createdAt = now,
            updatedAt = now,
        )
        // The flag is computed from the fully built entity, so computeIsHighValue sees the final
        // field values before the insert.
        val entity = baseEntity.copy(isHighValue = computeIsHighValue(baseEntity, highValueThreshold))
        val newId = db.itemDao().insert(entity)
        // Keep the dedup scope current for the following items.
        existingNonArchived.add(entity.copy(id = newId))

        // If perItemCrops is shorter than detected, getOrNull yields null and this item gets no
        // crop, so the source attachment becomes primary.
        val crop = perItemCrops.getOrNull(idx)
        // A crop's own frame time wins over the timestamp the detector reported.
        val ts = (crop?.timestampSeconds ?: dto.timestampSeconds)
        // Seconds become milliseconds: for example, 12.5 becomes 12500, and toLong drops any
        // fractional millisecond.
        val tsLabel = ts?.let { Formatters.formatDurationMillis((it * 1000).toLong()) }
        // With no timestamp the token is empty, so captions read plain "Source Video" or "Video
        // Frame".
        val tsToken = tsLabel?.let { " ($it)" } ?: ""
        // Photo sources never carry a timestamp in their caption.
        val defaultSource = if (attachmentType == AttachmentType.SOURCE_VIDEO) "Source Video$tsToken" else "Original Photo"

        if (crop != null) {
            val cropCaption = if (attachmentType == AttachmentType.SOURCE_VIDEO) {
                // For video, wasZoomCropped separates a zoomed region from a whole extracted
                // frame. Photo crops always get the fixed caption.
                if (crop.wasZoomCropped) "Zoomed Crop$tsToken" else "Video Frame$tsToken"
            } else {
                "Zoomed Crop"
            }
            // The crop is stored as a primary ITEM_PHOTO of type image/jpeg with no duration,
            // whatever the source media type is.
            db.mediaAttachmentDao().insert(
                MediaAttachmentEntity(
                    itemId = newId,
                    attachmentType = AttachmentType.ITEM_PHOTO,
                    filePath = crop.relativePath,
                    thumbnailPath = crop.thumbnailPath,
                    mimeType = "image/jpeg",
                    fileSizeBytes = crop.fileSizeBytes,
                    sha256 = crop.sha256,
                    caption = cropCaption,
                    isPrimary = true,
                    widthPx = crop.widthPx,
                    heightPx = crop.heightPx,
                    durationMs = null,
                    createdAt = now,
                )
            )
        }

        // The source media is primary only when there is no crop.
        db.mediaAttachmentDao().insert(
            MediaAttachmentEntity(
                itemId = newId,
                attachmentType = attachmentType,
                filePath = relPath,
                thumbnailPath = thumbRel,
                mimeType = mt,
                fileSizeBytes = size,
                sha256 = sha,
                caption = defaultSource,
                isPrimary = crop == null,
                widthPx = wPx,
                heightPx = hPx,
                durationMs = durationMs,
                createdAt = now,
            )
        )
    }
}
