/*
 * Room data access for the locations table. Methods returning Flow emit again whenever the table
 * changes, while suspend methods read once. Every list query sorts by sort_order ascending.
 */
package com.privovik.vaultlens.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.privovik.vaultlens.domain.model.LocationType
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {

    /**
     * REPLACE means that inserting an existing id overwrites that row. Returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(location: LocationEntity): Long

    /**
     * Returns one row id for each input, in the same order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(locations: List<LocationEntity>): List<Long>

    @Update
    suspend fun update(location: LocationEntity)

    @Delete
    suspend fun delete(location: LocationEntity)

    /**
     * Items that pointed at these rows keep existing, with location_id set to null by the foreign
     * key on items.
     */
    @Query("DELETE FROM locations")
    suspend fun deleteAll()

    @Query("SELECT * FROM locations ORDER BY sort_order ASC")
    fun observeAll(): Flow<List<LocationEntity>>

    /**
     * Needs IS NULL because "parent_id = NULL" never matches any row.
     */
    @Query("SELECT * FROM locations WHERE parent_id IS NULL ORDER BY sort_order ASC")
    fun observeRootLocations(): Flow<List<LocationEntity>>

    /**
     * Returns direct children only, not deeper descendants.
     */
    @Query("SELECT * FROM locations WHERE parent_id = :parentId ORDER BY sort_order ASC")
    fun observeChildren(parentId: Long): Flow<List<LocationEntity>>

    @Query("SELECT * FROM locations WHERE parent_id = :parentId ORDER BY sort_order ASC")
    suspend fun getChildren(parentId: Long): List<LocationEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM locations WHERE id = :id")
    suspend fun getById(id: Long): LocationEntity?

    @Query("SELECT * FROM locations WHERE id = :id")
    fun observeById(id: Long): Flow<LocationEntity?>

    @Query("SELECT * FROM locations ORDER BY sort_order ASC")
    suspend fun getAll(): List<LocationEntity>

    @Query("SELECT * FROM locations WHERE type = :type ORDER BY sort_order ASC")
    fun observeByType(type: LocationType): Flow<List<LocationEntity>>

    /**
     * Does nothing if the id is absent.
     */
    @Query("DELETE FROM locations WHERE id = :id")
    suspend fun deleteById(id: Long)
}
