package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.data.remote.GeminiApiException
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.util.MediaStorageHelper
import java.io.IOException

class InventoryRepository internal constructor(
    private val mediaStorageHelper: MediaStorageHelper,
) {
    companion object

        // ── Reports / Aggregates ──────────────────────────────────────────────

    internal fun assembleItemsWithMedia(
        items: List<ItemEntity>,
        attachments: List<MediaAttachmentEntity>,
        locations: List<LocationEntity>,
    ): List<ItemWithMedia> {
        val attachmentsByItem = attachments.groupBy { it.itemId }
        val locById = locations.associateBy { it.id }
        // Memoize path resolution per distinct locationId.
        val pathCache = HashMap<Long?, String>(locations.size + 1)
        return items.map { item ->
            val path = pathCache.getOrPut(item.locationId) { resolvePath(item.locationId, locById) }
            // Items with no attachments get an empty list. Attachments whose itemId matches no
            // item are dropped.
            ItemWithMedia(item, attachmentsByItem[item.id] ?: emptyList(), path, null)
        }
    }

    internal fun resolvePath(
        locationId: Long?,
        byId: Map<Long, LocationEntity>,
    ): String {
        if (locationId == null) return "Unassigned"
        return buildBreadcrumb(locationId, byId)
            .joinToString(" › ") { it.originalLabel ?: it.label }
            .ifEmpty { "Unassigned" }
    }

    internal fun buildBreadcrumb(
        locationId: Long,
        byId: Map<Long, LocationEntity>,
    ): List<LocationEntity> {
        // Walk leaf→root collecting nodes, then reverse so the list is root-first.
        // Visited-id guard defends against a malformed DB with a parent cycle.
        val chain = mutableListOf<LocationEntity>()
        val visited = HashSet<Long>()
        var curr: LocationEntity? = byId[locationId]
        // On a parent cycle the walk stops at the first repeated node, so each location appears at
        // most once.
        while (curr != null && visited.add(curr.id)) {
            chain.add(curr)
            curr = curr.parentId?.let { byId[it] }
        }
        chain.reverse()
        return chain
    }

    private fun collectDescendantLocationIds(
        rootId: Long,
        locations: List<LocationEntity>,
    ): Set<Long> {
        val childrenMap = locations.groupBy { it.parentId }
        return collectDescendantLocationIds(rootId, childrenMap)
    }

    private fun collectDescendantLocationIds(
        rootId: Long,
        childrenMap: Map<Long?, List<LocationEntity>>,
    ): Set<Long> {
        val result = mutableSetOf<Long>()
        val stack = ArrayDeque<Long>()
        stack.addLast(rootId)
        while (stack.isNotEmpty()) {
            // removeFirst makes this a breadth-first walk; the order does not change the returned
            // set.
            val id = stack.removeFirst()
            // Already-seen ids are skipped, so parent cycles terminate. The root itself is always
            // in the result.
            if (!result.add(id)) continue
            childrenMap[id].orEmpty().forEach { stack.addLast(it.id) }
        }
        return result
    }

    private fun isDescendant(
        ancestorId: Long,
        candidateId: Long?,
        locations: List<LocationEntity>,
    ): Boolean {
        if (candidateId == null) return false
        // An ancestor counts as its own descendant here, since the root id is in the collected
        // set.
        return collectDescendantLocationIds(ancestorId, locations).contains(candidateId)
    }

    internal fun computeIsHighValue(item: ItemEntity, threshold: Double): Boolean =
        item.isScheduledRider || item.totalReplacementValue >= threshold

    // ── Cleanup ───────────────────────────────────────────────────────────────

    /**
     * Deletes vault files for [candidateAttachments] that are no longer referenced by any
     * remaining media attachment or any pending analysis job.
     */
    private suspend fun cleanupOrphanedVaultFiles(candidateAttachments: List<MediaAttachmentEntity>) {
        // Returning early skips loading every attachment and job.
        if (candidateAttachments.isEmpty()) return
        // Candidates must already be deleted from the attachment table; otherwise their own rows
        // keep their paths referenced and nothing is removed.
        val db = currentDb()
        val remainingPaths = HashSet<String>()
        db.mediaAttachmentDao().getAll().forEach { att ->
            if (att.filePath.isNotBlank()) {
                remainingPaths.add(att.filePath)
            }
            if (!att.thumbnailPath.isNullOrBlank()) {
                remainingPaths.add(att.thumbnailPath)
            }
        }
        db.pendingAnalysisJobDao().getAll().forEach { job ->
            if (job.mediaFilePath.isNotBlank()) {
                remainingPaths.add(job.mediaFilePath)
            }
        }
        for (att in candidateAttachments) {
            if (att.filePath.isNotBlank() && att.filePath !in remainingPaths) {
                mediaStorageHelper.deleteVaultFileIfInsideRoot(att.filePath)
            }
            val thumb = att.thumbnailPath
            if (!thumb.isNullOrBlank() && thumb !in remainingPaths) {
                mediaStorageHelper.deleteVaultFileIfInsideRoot(thumb)
            }
        }
    }

    // Transient if the API says so, on any I/O failure, or if any cause in the chain is transient.
    private fun isTransientError(error: Throwable): Boolean = when (error) {
        is GeminiApiException -> error.isTransient
        is IOException -> true
        else -> error.cause?.let { isTransientError(it) } ?: false
    }
}
