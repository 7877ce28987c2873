package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.remote.GeminiRepository
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.util.MediaStorageHelper
import java.util.concurrent.atomic.AtomicInteger

class InventoryRepository(
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
    private val geminiRepository: GeminiRepository,
) {
    companion object {
        /**
         * Used when the job's MIME type is blank.
         */
        private const val DEFAULT_VIDEO_MIME = "video/mp4"
    }

    // ---- Video walkthrough ----

    /**
     * Sends the job's video to the analysis service, optionally crops frames for each
     * detected item, builds a thumbnail and metadata, stores the detected items and
     * marks the job as completed.
     */
    private suspend fun processVideoWalkthroughJob(
        db: VaultLensDatabase,
        job: PendingAnalysisJobEntity,
        currency: String,
        highValueThreshold: Double,
    ) {
        val videoFile = mediaStorageHelper.resolveFile(job.mediaFilePath)
        // An empty file counts as missing, so nothing is uploaded for it.
        if (!videoFile.exists() || videoFile.length() <= 0L) {
            throw IllegalStateException("Video file not found: ${job.mediaFilePath}")
        }

        // Starts below zero so an upload that keeps reporting 0 writes nothing. A row is written
        // only after a gain of at least 10 points or at 100: steps of 1 from 0 write at 9, 19, …,
        // 99, then 100.
        val progressThrottle = AtomicInteger(-1)
        // getOrThrow rethrows an analysis failure, so the job is never marked completed and no
        // items are stored.
        val videoResult = geminiRepository.analyzeVideoWalkthrough(
            videoFile = videoFile,
            currency = currency,
            hint = job.promptHint,
            onUploadProgress = { progress ->
                val previous = progressThrottle.get()
                if (progress - previous >= 10 || progress == 100) {
                    progressThrottle.set(progress)
                    db.pendingAnalysisJobDao()
                        .updateProgress(job.id, progress, 0, JOB_STATUS_PROCESSING, "file_upload")
                }
            },
        ).getOrThrow()

        val detected = videoResult.first
        val rawJson = videoResult.second

        // Frame cropping is best effort: any failure falls back to no crops.
        val perItemCrops = if (securePreferences.getCurrentSettings().autoCropObjects && detected.isNotEmpty()) {
            // Crops are skipped when auto-crop is off or nothing was detected.
            runCatching {
                mediaStorageHelper.extractAndCropVideoFrames(
                    videoFile = videoFile,
                    itemTimestamps = detected.map { it.timestampSeconds to it.box2d },
                )
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

        val thumbnail = mediaStorageHelper.generateThumbnail(videoFile)
        val durationMs = mediaStorageHelper.readVideoDurationMs(videoFile)
        val videoSha256 = mediaStorageHelper.computeSha256(videoFile)

        // Items are stored before the job is marked completed, so a failed insert leaves the job
        // uncompleted.
        insertDetectedItems(
            db = db,
            job = job,
            detected = detected,
            currency = currency,
            highValueThreshold = highValueThreshold,
            attachmentType = AttachmentType.SOURCE_VIDEO,
            relativePath = mediaStorageHelper.toRelativePath(videoFile),
            thumbnailBase64 = thumbnail,
            mimeType = job.mimeType.ifBlank { DEFAULT_VIDEO_MIME },
            fileSizeBytes = videoFile.length(),
            sha256 = videoSha256,
            durationMs = durationMs,
            perItemCrops = perItemCrops,
        )

        db.pendingAnalysisJobDao().markCompleted(
            id = job.id,
            itemsDetected = detected.size,
            responseJson = rawJson,
        )
    }

}
