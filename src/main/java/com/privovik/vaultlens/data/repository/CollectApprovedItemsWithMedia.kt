/*
 * Streams approved items joined with their media attachments and locations, emitting a freshly
 * assembled list whenever any of the three source streams changes.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun collectApprovedItemsWithMedia(
    repository: InventoryRepository,
    collector: FlowCollector<List<ItemWithMedia>>,
    dataVersion: Long,
    ) {
    // Fetched once so that all three streams below read from the same database instance.
    val db = repository.currentDb()
    val flow = combine(
        db.itemDao().observeByStatus(ItemStatus.APPROVED),
        db.mediaAttachmentDao().observeAll(),
        db.locationDao().observeAll(),
    ) { items, attachments, locations ->
        repository.assembleItemsWithMedia(items, attachments, locations)
    }
    collector.emitAll(flow)
}
