package com.privovik.vaultlens.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.privovik.vaultlens.domain.model.AttachmentType

/**
 * An id of 0 lets Room assign the key on insert. Only setPrimaryAttachment keeps isPrimary unique
 * per item; inserts can set it freely. Deleting an item deletes its attachment rows.
 */
@Entity(
    tableName = "media_attachments",
    foreignKeys = [ForeignKey(
        entity = ItemEntity::class,
        parentColumns = ["id"],
        childColumns = ["item_id"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("item_id")]
)
data class MediaAttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "item_id") val itemId: Long,
    @ColumnInfo(name = "attachment_type") val attachmentType: AttachmentType,
    /** Path to the stored attachment file. */
    val filePath: String,
    /** Optional path to a generated thumbnail. */
    val thumbnailPath: String? = null,
    val mimeType: String = "image/jpeg",
    val fileSizeBytes: Long = 0,
    /** SHA-256 digest of the stored file. */
    val sha256: String = "",
    val caption: String = "",
    @ColumnInfo(name = "is_primary") val isPrimary: Boolean = false,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    /** Duration of time-based attachments, if any. */
    val durationMs: Long? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
)
