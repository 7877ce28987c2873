package com.privovik.vaultlens.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.privovik.vaultlens.domain.model.ItemStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface ItemDao {

    /**
     * REPLACE: an item whose id already exists replaces that row. An id of 0 gets a new
     * generated id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ItemEntity): Long

    @Update
    suspend fun update(item: ItemEntity)

    @Delete
    suspend fun delete(item: ItemEntity)

    /** The item's attachment rows go with it (foreign key CASCADE). */
    @Query("DELETE FROM items WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM items WHERE id = :id")
    suspend fun getById(id: Long): ItemEntity?

    /** Emits null once the row is gone. */
    @Query("SELECT * FROM items WHERE id = :id")
    fun observeById(id: Long): Flow<ItemEntity?>

    @Query("SELECT * FROM items ORDER BY created_at DESC")
    suspend fun getAll(): List<ItemEntity>

    @Query("SELECT * FROM items WHERE status = :status ORDER BY created_at DESC")
    suspend fun getByStatus(status: ItemStatus): List<ItemEntity>

    @Query("SELECT * FROM items WHERE status = :status ORDER BY created_at DESC")
    fun observeByStatus(status: ItemStatus): Flow<List<ItemEntity>>

    /** Flagged items of any status; callers filter the status they show. */
    @Query("SELECT * FROM items WHERE is_high_value = 1 ORDER BY created_at DESC")
    fun observeHighValueItems(): Flow<List<ItemEntity>>

    /** The 'PENDING_REVIEW' literal must match the text stored for that ItemStatus. */
    @Query("SELECT COUNT(*) FROM items WHERE status = 'PENDING_REVIEW'")
    fun observePendingReviewCount(): Flow<Int>

    @Query("UPDATE items SET location_id = :locationId, updated_at = :updatedAt WHERE id = :itemId")
    suspend fun updateLocation(itemId: Long, locationId: Long, updatedAt: Long)

    /**
     * The SQL form of the repository's high-value rule: a scheduled rider, or a total replacement
     * value (replacement, else purchase price, times a quantity of at least 1) at or above the
     * threshold.
     */
    @Query(
        "UPDATE items SET is_high_value = CASE WHEN is_scheduled_rider = 1 OR " +
        "COALESCE(replacement_value, purchase_price, 0) * MAX(quantity, 1) >= :threshold " +
        "THEN 1 ELSE 0 END",
    )
    suspend fun recomputeHighValueFlags(threshold: Double)
}
