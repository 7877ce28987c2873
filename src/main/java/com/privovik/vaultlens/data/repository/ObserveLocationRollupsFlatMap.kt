/*
 * Builds a live list of location rollups from the current database, combining all locations with
 * approved items and rebuilding the rollups through the repository whenever either source emits.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.LocationRollup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class ObserveLocationRollupsFlatMap(private val repository: InventoryRepository) {
    operator fun invoke(dataVersion: Long): Flow<List<LocationRollup>> {
        // The database is looked up once per call, so the returned flow keeps reading this
        // instance even if the repository later reports a different one.
        val db = repository.currentDb()
        return combine(
            db.locationDao().observeAll(),
            db.itemDao().observeByStatus(ItemStatus.APPROVED)
        ) { locations, approvedItems ->
            repository.buildLocationRollups(locations, approvedItems)
        }
    }
}
