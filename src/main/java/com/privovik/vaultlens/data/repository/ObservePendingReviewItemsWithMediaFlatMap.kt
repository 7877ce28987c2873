/*
 * Produces a live list of pending-review items, each joined with its media attachments, resolved
 * location path and a possible duplicate among stored items. Four database flows are combined and
 * the whole list is rebuilt on every emission, using id maps built per emission so each lookup
 * inside the per-item mapping is a map access.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class ObservePendingReviewItemsWithMediaFlatMap(private val repository: InventoryRepository) {
    operator fun invoke(dataVersion: Long): Flow<List<ItemWithMedia>> {
        val db = repository.currentDb()
        // combine emits nothing until all four flows have emitted at least once, then re-runs this
        // block whenever any of them changes.
        return combine(
            db.itemDao().observeByStatus(ItemStatus.PENDING_REVIEW),
            db.itemDao().observeByStatus(ItemStatus.APPROVED),
            db.mediaAttachmentDao().observeAll(),
            db.locationDao().observeAll()
        ) { pending, approved, allMedia, locations ->
            val approvedById = approved.associateBy { it.id }
            // Pending items come after approved ones, so a shared id maps to the pending entry
            // here; approvedById is checked first when resolving a stored link.
            val allById = (approved + pending).associateBy { it.id }
            val mediaByItem = allMedia.groupBy { it.itemId }
            val locById = locations.associateBy { it.id }
            pending.map { item ->
                val locationPath = repository.resolvePath(item.locationId, locById)
                // Use the stored duplicate link if it resolves, otherwise search approved items in the same location
                val duplicateOf = item.possibleDuplicateOfId?.let { id ->
                    approvedById[id] ?: allById[id]
                } ?: run {
                    // An item in a location is compared only with approved items in that same
                    // location, while an item with no location is compared with every approved
                    // item.
                    val candidates = if (item.locationId != null) approved.filter { it.locationId == item.locationId } else approved
                    repository.duplicateDetector.findDuplicate(
                        item.name,
                        item.brand,
                        item.modelNumber,
                        item.serialNumber,
                        candidates
                    )
                }
                // Items without any media get an empty attachment list rather than null.
                ItemWithMedia(
                    item = item,
                    attachments = mediaByItem[item.id].orEmpty(),
                    locationPath = locationPath,
                    duplicateTarget = duplicateOf
                )
            }
        }
    }
}
