/*
 * Exposes the current database's pending-review item count as a flow read straight from the item
 * DAO.
 */
package com.privovik.vaultlens.data.repository

import kotlinx.coroutines.flow.Flow

class ObservePendingReviewCountFlatMap(private val repository: InventoryRepository) {
    operator fun invoke(dataVersion: Long): Flow<Int> {
        return repository.currentDb().itemDao().observePendingReviewCount()
    }
}
