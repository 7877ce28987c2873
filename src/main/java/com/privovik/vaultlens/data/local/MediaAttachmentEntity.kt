package com.privovik.vaultlens.data.local

import androidx.room.PrimaryKey
import com.privovik.vaultlens.domain.model.AttachmentType

/**
 * An id of 0 lets Room assign the key on insert. Only setPrimaryAttachment keeps isPrimary unique
 * per item; inserts can set it freely.
 */
data class MediaAttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val itemId: Long,
    val attachmentType: AttachmentType,
    /** Path to the stored attachment file. */
    val filePath: String,
    /** Optional path to a generated thumbnail. */
    val thumbnailPath: String? = null,
    val mimeType: String = "image/jpeg",
    val fileSizeBytes: Long = 0,
    /** SHA-256 digest of the stored file. */
    val sha256: String = "",
    val caption: String = "",
    val isPrimary: Boolean = false,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    /** Duration of time-based attachments, if any. */
    val durationMs: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
