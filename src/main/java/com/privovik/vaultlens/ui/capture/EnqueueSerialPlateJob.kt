/*
 * Queues a serial-OCR analysis job for a saved plate image and returns the repository's Long
 * result, with any exception captured in the Result.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.runtime.State

import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.ItemWithMedia

internal suspend fun enqueueSerialPlateJob(
    selectedTargetItem: ItemWithMedia?,
    itemIdToLink: Long?,
    fallbackLocationId: Long?,
    container: AppContainer,
    plate: CapturedPlatePreview,
    approvedItems: State<List<ItemWithMedia>>
): Result<Long> = runCatching {
    // Order: selected item, then linked item looked up in approved items, then fallback; the
    // result may still be null.
    val resolvedLocationId = selectedTargetItem?.item?.locationId
        ?: itemIdToLink?.let { linkId ->
            approvedItems.value.find { it.item.id == linkId }?.item?.locationId
        }
        ?: fallbackLocationId

    container.inventoryRepository.enqueueAnalysisJob(
        resolvedLocationId,
        AnalysisJobType.SERIAL_OCR,
        plate.relativePath,
        "image/jpeg",
        itemIdToLink
    )
}
