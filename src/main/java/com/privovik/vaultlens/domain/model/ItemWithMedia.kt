/*
 * Pairs an item with its attachments and breadcrumb text, and derives attachment views from that
 * list, which are recomputed on every access.
 */
package com.privovik.vaultlens.domain.model

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity

/**
 * Item with its media attachments and location breadcrumb.
 */
data class ItemWithMedia(
    val item: ItemEntity,
    val attachments: List<MediaAttachmentEntity>,
    val locationPath: String,
    /** Non-null when this item is a duplicate of another item. */
    val duplicateTarget: ItemEntity? = null,
) {
    /**
     * Tries a primary image first, then any ITEM_PHOTO whatever its MIME type, then any image;
     * list order breaks ties, and the result is null when nothing matches.
     */
    val primaryPhoto: MediaAttachmentEntity?
        get() = attachments.firstOrNull { it.isPrimary && it.mimeType.startsWith("image/") }
            ?: attachments.firstOrNull { it.attachmentType == AttachmentType.ITEM_PHOTO }
            ?: attachments.firstOrNull { it.mimeType.startsWith("image/") }

    /**
     * Empty when no receipts are attached.
     */
    val receiptAttachments: List<MediaAttachmentEntity>
        get() = attachments.filter { it.attachmentType == AttachmentType.RECEIPT }

    val serialPlateAttachments: List<MediaAttachmentEntity>
        get() = attachments.filter { it.attachmentType == AttachmentType.SERIAL_PLATE }
}
