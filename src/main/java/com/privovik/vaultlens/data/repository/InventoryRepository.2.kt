package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.util.MediaStorageHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest

class InventoryRepository(
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
    private val dbEpoch: MutableStateFlow<Long>
) {
        suspend fun deleteLocation(locationId: Long) {
        val db = currentDb()
        // Snapshot attachments before deleting so vault files left without a row can be removed.
        val attachmentsBefore = db.mediaAttachmentDao().getAll()
        db.locationDao().deleteById(locationId)
        cleanupOrphanedVaultFiles(attachmentsBefore)
    }

        /* ── Item observation ─────────────────────────────────────────────── */

        fun observeApprovedItemsWithMedia(): Flow<List<ItemWithMedia>> =
        dbEpoch.flatMapLatest {
            // Each dbEpoch emission looks up currentDb() again, and flatMapLatest cancels the
            // query on the previous database so observers always follow the current one.
            currentDb().itemDao().observeApprovedWithMedia()
        }

        fun observePendingReviewItemsWithMedia(): Flow<List<ItemWithMedia>> =
        dbEpoch.flatMapLatest {
            currentDb().itemDao().observePendingReviewWithMedia()
        }

        fun observePendingReviewCount(): Flow<Int> =
        dbEpoch.flatMapLatest {
            currentDb().itemDao().observePendingReviewCount()
        }

        fun observeHighValueItemsWithMedia(): Flow<List<ItemWithMedia>> =
        dbEpoch.flatMapLatest {
            currentDb().itemDao().observeHighValueWithMedia()
        }

        fun observeItemWithMedia(itemId: Long): Flow<ItemWithMedia?> =
        dbEpoch.flatMapLatest {
            currentDb().itemDao().observeItemWithMedia(itemId)
        }

        suspend fun saveManualItem(
        item: ItemEntity,
        initialPhotoPath: String? = null,
        initialThumbPath: String? = null
    ): Long {
        val db = currentDb()
        val settings = securePreferences.getCurrentSettings()
        val now = System.currentTimeMillis()
        val normalizedItem = item.copy(
            name = item.name.trim(),
            currency = CurrencyConfig.normalizeCode(item.currency.ifBlank { settings.defaultCurrency }),
            isHighValue = computeIsHighValue(item, settings.highValueThreshold),
            createdAt = if (item.id == 0L) now else item.createdAt,
            updatedAt = now
        )

        val itemId = db.itemDao().insert(normalizedItem)

        // A null or blank path means the item is saved without a photo.
        if (!initialPhotoPath.isNullOrBlank()) {
            val sourceFile = mediaStorageHelper.resolveFile(initialPhotoPath)
            val relativePath = mediaStorageHelper.toRelativePath(sourceFile)
            // A non-blank thumbnail from the caller wins. Otherwise one is generated only when the
            // source file exists.
            val thumbnailPath = initialThumbPath?.takeIf { it.isNotBlank() }
                ?: if (sourceFile.exists()) mediaStorageHelper.generateThumbnail(sourceFile) else null

            val (width, height) = mediaStorageHelper.readImageDimensions(sourceFile)

            // A missing source file still gets an attachment row, recorded with size 0.
            db.mediaAttachmentDao().insert(
                MediaAttachmentEntity(
                    itemId = itemId,
                    attachmentType = AttachmentType.ITEM_PHOTO,
                    filePath = relativePath,
                    thumbnailPath = thumbnailPath,
                    mimeType = "image/jpeg",
                    sizeBytes = if (sourceFile.exists()) sourceFile.length() else 0,
                    sha256 = mediaStorageHelper.computeSha256(sourceFile),
                    metadataStripped = true,
                    width = width,
                    height = height,
                    createdAt = now
                )
            )
        }

        return itemId
    }

        suspend fun updateItem(item: ItemEntity) {
        val db = currentDb()
        val settings = securePreferences.getCurrentSettings()
        // If trimming leaves an empty name, the original whitespace name is kept, while
        // saveManualItem stores it trimmed. Currency is not defaulted or normalized here.
        db.itemDao().update(
            item.copy(
                name = item.name.trim().ifEmpty { item.name },
                isHighValue = computeIsHighValue(item, settings.highValueThreshold),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

        suspend fun deleteItem(itemId: Long) {
        val db = currentDb()
        // These rows are read before the delete so their vault files can still be cleaned up
        // afterwards.
        val attachments = db.mediaAttachmentDao().getByItemId(itemId)

        db.itemDao().deleteById(itemId)

        cleanupOrphanedVaultFiles(attachments)
    }

        suspend fun moveItem(itemId: Long, newLocationId: Long) {
        // Only the location and timestamp change here, and isHighValue is not recomputed.
        currentDb().itemDao().updateLocation(itemId, newLocationId, System.currentTimeMillis())
    }

}
