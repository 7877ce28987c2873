/*
 * Files a finished walkthrough video for analysis by turning it into a storage-relative path,
 * making a thumbnail and queuing a VIDEO_WALKTHROUGH job, then returns that path. Any exception
 * becomes a failed Result.
 */
package com.privovik.vaultlens.ui.capture

import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.util.generateThumbnail
import java.io.File

internal suspend fun queueWalkthroughResult(
    container: AppContainer,
    outputFile: File,
    locationId: Long?
): Result<String> = runCatching {
    val relPath = container.mediaStorageHelper.toRelativePath(outputFile)
    // If thumbnail generation throws, no job is queued.
    container.mediaStorageHelper.generateThumbnail(outputFile)
    container.inventoryRepository.enqueueAnalysisJob(
        locationId = locationId,
        jobType = AnalysisJobType.VIDEO_WALKTHROUGH,
        mediaPath = relPath,
        mimeType = "video/mp4"
    )
    relPath
}
