/*
 * Streams the approved high-value items, each joined with its attachments and location data, and
 * emits a new list whenever any of the three observed sources changes; nothing is emitted until
 * each source has emitted once.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<ItemWithMedia>>.emitHighValueItemsWithMedia(
        repository: InventoryRepository,
    ) {
        // The database is fetched once, when collection starts, so all three streams read from the
        // same instance.
        val db = repository.currentDb()
        emitAll(
            combine(
                db.itemDao().observeHighValueItems(),
                db.mediaAttachmentDao().observeAll(),
                db.locationDao().observeAll(),
            ) { itemEntities, allAttachments, allLocations ->
                val approved = itemEntities.filter { it.status == ItemStatus.APPROVED }
                // Status filtering runs in memory on the DAO's high-value result, while assembly
                // receives every attachment and location.
                repository.assembleItemsWithMedia(approved, allAttachments, allLocations)
            }
        )
    }
