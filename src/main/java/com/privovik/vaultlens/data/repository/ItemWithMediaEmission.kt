/*
 * Streams a single item by id together with its attachments and resolved location path, emitting
 * null while no item row exists for that id.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<ItemWithMedia?>.emitItemWithMedia(
        repository: InventoryRepository,
        itemId: Long,
    ) {
        val db = repository.currentDb()
        emitAll(
            combine(
                db.itemDao().observeById(itemId),
                db.mediaAttachmentDao().observeByItemId(itemId),
                db.locationDao().observeAll(),
            ) { itemEntity, attachments, allLocations ->
                if (itemEntity == null) return@combine null
                // The lookup map is rebuilt on each emission; if two locations share an id,
                // associateBy keeps the last one.
                val locMap = allLocations.associateBy { it.id }
                // The item's locationId is resolved against the full location map, since
                // attachments are already narrowed to this item.
                ItemWithMedia(itemEntity, attachments, repository.resolvePath(itemEntity.locationId, locMap), null)
            }
        )
    }
