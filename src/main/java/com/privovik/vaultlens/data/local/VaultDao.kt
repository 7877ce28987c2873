package com.privovik.vaultlens.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

/**
 * Whole-vault reads for backup and restore.
 */
@Dao
abstract class VaultDao {
    data class BackupEntities(
        val items: List<ItemEntity>,
        val locations: List<LocationEntity>,
    )

    data class VaultCounts(
        val itemCount: Int,
        val locationCount: Int,
    )

    @Query("SELECT * FROM items")
    protected abstract suspend fun getAllItems(): List<ItemEntity>

    @Query("SELECT * FROM locations")
    protected abstract suspend fun getAllLocations(): List<LocationEntity>

    /** Both tables read in one transaction, so the lists agree with each other. */
    @Transaction
    open suspend fun dumpEntitiesForBackup(): BackupEntities = BackupEntities(getAllItems(), getAllLocations())

    @Query("SELECT (SELECT COUNT(*) FROM items) AS itemCount, (SELECT COUNT(*) FROM locations) AS locationCount")
    abstract suspend fun getCounts(): VaultCounts
}
