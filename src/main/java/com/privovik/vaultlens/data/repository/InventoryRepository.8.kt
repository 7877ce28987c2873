package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.remote.GeminiRepository
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.util.MediaStorageHelper
import java.io.File

class InventoryRepository(
    private val database: VaultLensDatabase,
    private val mediaStorageHelper: MediaStorageHelper,
    private val geminiRepository: GeminiRepository,
    private val securePreferences: SecurePreferences,
) {

    /**
     * Analyzes a stored photo and inserts every detected object.
     */
    private suspend fun processPhotoScanJob(
        db: VaultLensDatabase,
        job: PendingAnalysisJobEntity,
        currency: String,
        highValueThreshold: Double,
    ) {
        val sourceFile = mediaStorageHelper.resolveFile(job.mediaFilePath)
        // A zero-length file counts as missing. The check runs before any status change, so a job
        // without a usable photo is never marked ANALYZING.
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            throw IllegalStateException("Photo file not found: ${job.mediaFilePath}")
        }

        db.pendingAnalysisJobDao().updateJobStatus(job.id, JobStatus.ANALYZING, 35)

        // getOrThrow rethrows an analysis failure, so no items are inserted and the job is not
        // marked completed.
        val (detected, rawJson) = geminiRepository.analyzePhotoScan(
            imageFile = sourceFile,
            currency = currency,
            userHint = job.promptHint,
        ).getOrThrow()

        val autoCrop = securePreferences.getCurrentSettings().autoCropObjects
        // Cropping failures are not fatal; the items are saved without per-object crops.
        val perObjectCrops: List<File?> = if (autoCrop && detected.isNotEmpty()) {
            runCatching {
                mediaStorageHelper.cropObjectsFromImage(
                    source = sourceFile,
                    boundingBoxes = detected.map { it.box2d },
                )
            }.getOrElse {
                emptyList()
            }
        } else {
            emptyList()
        }

        val thumbnailPath = mediaStorageHelper.generateThumbnail(sourceFile)
        val imageDimensions = mediaStorageHelper.readImageDimensions(sourceFile)
        val sha256 = mediaStorageHelper.computeSha256(sourceFile)
        val relativePath = mediaStorageHelper.toRelativePath(sourceFile)
        // A blank stored MIME type falls back to image/jpeg.
        val mime = job.mimeType.ifBlank { "image/jpeg" }

        insertDetectedItems(
            db,
            job,
            detected,
            currency,
            highValueThreshold,
            AttachmentType.ITEM_PHOTO,
            relativePath,
            thumbnailPath,
            mime,
            sourceFile.length(),
            sha256,
            imageDimensions.first,
            imageDimensions.second,
            null,
            perObjectCrops,
        )

        // This is reached only after every detected item has been inserted. An empty detection
        // result still completes the job, with a count of zero.
        db.pendingAnalysisJobDao().markCompleted(
            jobId = job.id,
            detectedCount = detected.size,
            manifestJson = rawJson,
        )
    }

}
