/*
 * Reads and writes media attachment rows through Room. List and single-row queries come both as
 * one-shot suspend calls and as Flows that emit again when the table changes. Per-item lists put
 * the primary attachment first and then the oldest. Two bulk updates act on all rows of an item at
 * once: one moves the primary flag and one moves the rows to another item.
 */
package com.privovik.vaultlens.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.privovik.vaultlens.domain.model.AttachmentType
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaAttachmentDao {

    @Query("SELECT * FROM media_attachments ORDER BY created_at DESC")
    fun observeAll(): Flow<List<MediaAttachmentEntity>>

    @Query("SELECT * FROM media_attachments ORDER BY created_at DESC")
    suspend fun getAll(): List<MediaAttachmentEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM media_attachments WHERE id = :id")
    suspend fun getById(id: Long): MediaAttachmentEntity?

    @Query("SELECT * FROM media_attachments WHERE id = :id")
    fun observeById(id: Long): Flow<MediaAttachmentEntity?>

    /**
     * is_primary DESC puts the flagged row first, and ties fall back to oldest first. With no
     * primary set, the list is simply in creation order.
     */
    @Query("SELECT * FROM media_attachments WHERE item_id = :itemId ORDER BY is_primary DESC, created_at ASC")
    fun observeByItemId(itemId: Long): Flow<List<MediaAttachmentEntity>>

    @Query("SELECT * FROM media_attachments WHERE item_id = :itemId ORDER BY is_primary DESC, created_at ASC")
    suspend fun getByItemId(itemId: Long): List<MediaAttachmentEntity>

    @Query("SELECT * FROM media_attachments WHERE item_id = :itemId AND attachment_type = :type ORDER BY created_at ASC")
    suspend fun getByItemIdAndType(itemId: Long, type: AttachmentType): List<MediaAttachmentEntity>

    /**
     * REPLACE deletes any existing row with the same id before inserting. With id 0 a new key is
     * assigned, and that key is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(attachment: MediaAttachmentEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(attachments: List<MediaAttachmentEntity>): List<Long>

    @Update
    suspend fun update(attachment: MediaAttachmentEntity)

    @Delete
    suspend fun delete(attachment: MediaAttachmentEntity)

    @Query("DELETE FROM media_attachments WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Removes rows only; the files named in filePath are not touched by this query.
     */
    @Query("DELETE FROM media_attachments WHERE item_id = :itemId")
    suspend fun deleteByItemId(itemId: Long)

    @Query("DELETE FROM media_attachments")
    suspend fun deleteAll()

    /** Set one attachment as primary and unset all others for the same item. */
    @Query(
        "UPDATE media_attachments SET is_primary = CASE WHEN id = :attachmentId THEN 1 ELSE 0 END " +
        "WHERE item_id = :itemId",
    )
    /**
     * Example: item 5 has attachments 10, 11 and 12, and the call passes 11. Row 11 is set to 1
     * and rows 10 and 12 to 0. An id outside the item leaves every row of the item at 0.
     */
    suspend fun setPrimaryAttachment(itemId: Long, attachmentId: Long)

    /** Reassign attachments from one item to another. */
    @Query("UPDATE media_attachments SET item_id = :toItemId WHERE item_id = :fromItemId")
    suspend fun reassignAttachments(fromItemId: Long, toItemId: Long)
}
