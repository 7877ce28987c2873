package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.util.MediaStorageHelper
import java.io.File

class InventoryRepository(
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper
) {
    suspend fun setScheduledRider(itemId: Long, isScheduled: Boolean) {
        val db = currentDb()
        // Returns silently when no item has this id.
        val existing = db.itemDao().getById(itemId) ?: return
        val settings = securePreferences.getCurrentSettings()
        // Scheduling always forces riderRequired on, but unscheduling keeps it on while the total
        // value meets the threshold. With a threshold of 5000 and a value of 6000, passing false
        // gives riderScheduled=false and riderRequired=true.
        db.itemDao().update(
            existing.copy(
                riderRequired = isScheduled || existing.totalReplacementValue >= settings.highValueThreshold,
                riderScheduled = isScheduled,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Passing null clears the warranty expiry.
     */
    suspend fun setWarrantyExpiry(itemId: Long, expiryMillis: Long?) {
        val db = currentDb()
        val existing = db.itemDao().getById(itemId) ?: return
        db.itemDao().update(
            existing.copy(
                warrantyExpiryMillis = expiryMillis,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun addAttachmentToItem(
        itemId: Long,
        attachmentType: AttachmentType,
        file: File,
        mimeType: String,
        caption: String = ""
    ): Long {
        val db = currentDb()
        val relPath = mediaStorageHelper.toRelativePath(file)
        val thumbRelPath = mediaStorageHelper.generateThumbnail(file)
        val itemDao = db.mediaAttachmentDao()
        val existing = itemDao.getByItemId(itemId)
        // A photo or serial plate image becomes primary only if the item has no primary image yet
        val shouldBePrimary = existing.none { it.isPrimary && it.mimeType.startsWith("image/") } &&
            attachmentType in setOf(AttachmentType.ITEM_PHOTO, AttachmentType.SERIAL_PLATE) &&
            mimeType.startsWith("image/", ignoreCase = true)

        val (width, height) = mediaStorageHelper.readImageDimensions(file)
        val durationMs = mediaStorageHelper.readVideoDurationMs(file)

        // A blank mimeType is stored as application/octet-stream, and a missing file is recorded
        // with size 0.
        val attachment = MediaAttachmentEntity(
            itemId = itemId,
            attachmentType = attachmentType,
            relPath = relPath,
            thumbRelPath = thumbRelPath,
            mimeType = mimeType.ifBlank { "application/octet-stream" },
            sizeBytes = if (file.exists()) file.length() else 0L,
            sha256 = mediaStorageHelper.computeSha256(file),
            caption = caption.trim(),
            isPrimary = shouldBePrimary,
            width = width,
            height = height,
            durationMs = durationMs,
            createdAt = System.currentTimeMillis()
        )
        return itemDao.insert(attachment)
    }

    suspend fun deleteAttachment(attachmentId: Long) {
        val db = currentDb()
        // The row is read before it is deleted so it can still be handed to the vault-file cleanup
        // afterwards. An unknown id does nothing.
        val attachment = db.mediaAttachmentDao().getById(attachmentId) ?: return
        db.mediaAttachmentDao().deleteById(attachmentId)
        cleanupOrphanedVaultFiles(listOf(attachment))
    }

}
