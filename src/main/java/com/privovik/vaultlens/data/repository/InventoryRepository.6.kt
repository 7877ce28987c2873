package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.ExportScope
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.domain.model.JobStatus
import java.util.concurrent.CancellationException

class InventoryRepository(
    private val securePreferences: SecurePreferences
) {
    suspend fun getFilteredItemsForExport(scope: ExportScope): List<ItemWithMedia> {
        val db = currentDb()
        // Only APPROVED items are exported, whatever the scope.
        val items = db.itemDao().getByStatus(ItemStatus.APPROVED)
        val attachments = db.mediaAttachmentDao().getAll()
        val locations = db.locationDao().getAll()
        val highValueThreshold = securePreferences.getCurrentSettings().highValueThreshold

        val filtered = when (scope) {
            is ExportScope.EntireHome -> items
            is ExportScope.SpecificRoom -> {
                val allowed = collectDescendantLocationIds(scope.locationId, locations)
                items.filter { it.locationId in allowed }
            }

            is ExportScope.HighValueOnly -> items.filter {
                // Any one flag is enough, and the threshold is inclusive.
                it.isHighValue || it.isScheduledRider || it.totalReplacementValue >= highValueThreshold
            }
        }
        // false sorts before true, so high-value items come last, each group ordered by lowercase
        // name.
        return assembleItemsWithMedia(filtered, attachments, locations)
            .sortedWith(compareBy<ItemWithMedia> { it.item.isHighValue }.thenBy { it.item.name.lowercase() })
    }

    suspend fun processPendingAnalysisJob(jobId: Long): Boolean {
        val db = currentDb()
        val jobDao = db.pendingAnalysisJobDao()
        // A missing or already completed job returns true, so the caller treats it as done.
        val job = jobDao.getById(jobId) ?: return true
        if (job.status == JobStatus.COMPLETED) return true

        val settings = securePreferences.getCurrentSettings()
        val attemptCount = job.attemptCount + 1
        // Mark the job as in progress and clear any previous error before running it.
        jobDao.update(
            job.copy(
                status = if (job.jobType == AnalysisJobType.VIDEO_WALKTHROUGH) JobStatus.UPLOADING else JobStatus.ANALYZING,
                progress = 5,
                errorMessage = null,
                attemptCount = attemptCount,
                updatedAt = System.currentTimeMillis()
            )
        )
        // This check runs after the in-progress update, so a missing AI configuration still uses
        // up an attempt.
        if (!settings.isAiConfigured) {
            jobDao.updateJobStatus(job.id, JobStatus.FAILED, 0, settings.missingAiConfigMessage)
            return false
        }

        val currency = settings.defaultCurrency
        val highValueThreshold = settings.highValueThreshold
        return try {
            when (job.jobType) {
                AnalysisJobType.VIDEO_WALKTHROUGH -> processVideoWalkthroughJob(db, job, currency, highValueThreshold)
                AnalysisJobType.PHOTO_SCAN -> processPhotoScanJob(db, job, currency, highValueThreshold)
                AnalysisJobType.SERIAL_OCR -> processSerialOcrJob(db, job, currency, highValueThreshold)
                AnalysisJobType.PRICE_REFRESH -> processPriceRefreshJob(db, job)
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val isTransient = isTransientError(e)
            // attemptCount already includes this run, so transient errors on attempts 1 and 2
            // requeue the job and the third marks it FAILED. Both paths return false.
            if (isTransient && attemptCount < 3) {
                jobDao.updateJobStatus(job.id, JobStatus.QUEUED, 0, "Waiting to retry ($attemptCount/3): ${e.message ?: "Network error"}")
                false
            } else {
                jobDao.updateJobStatus(job.id, JobStatus.FAILED, 0, e.message ?: "Analysis failed")
                false
            }
        }
    }

}
