package com.privovik.vaultlens.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.util.MediaStorageHelper
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest

class InventoryRepository(
    private val context: Context,
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper
) {
    /**
     * Each new value makes observeAllJobs and observeActiveJobsCount drop their current query and
     * reopen it against whatever currentDb() returns then.
     */
    private val dbEpoch = MutableStateFlow(0L)

    /**
     * Approves a pending item, flipping its status to [ItemStatus.APPROVED]
     * and recomputing the high value flag against the current threshold.
     */
    suspend fun approveItem(itemId: Long) {
        val db = currentDb()
        val item = db.itemDao().getById(itemId) ?: return
        val threshold = securePreferences.getCurrentSettings().highValueThreshold
        db.itemDao().update(
            item.copy(
                status = ItemStatus.APPROVED,
                isHighValue = computeIsHighValue(item = item, threshold = threshold),
                duplicateOfItemId = null,
                updatedAtEpoch = System.currentTimeMillis()
            )
        )
    }

    suspend fun approveAllHighConfidence(minConfidence: Float = 0.8f): Int {
        val db = currentDb()
        val threshold = securePreferences.getCurrentSettings().highValueThreshold
        // Only items pending review at this point are considered.
        val items = db.itemDao().getByStatus(ItemStatus.PENDING_REVIEW)
        val now = System.currentTimeMillis()
        var approvedCount = 0
        // One transaction, so all the approvals commit together or none do.
        db.withTransaction {
            // A null confidence counts as 0, so such items pass only when minConfidence is 0 or
            // less.
            items
                .filter { (it.confidence ?: 0f) >= minConfidence }
                .forEach { pending ->
                    db.itemDao().update(
                        pending.copy(
                            status = ItemStatus.APPROVED,
                            isHighValue = computeIsHighValue(pending, threshold),
                            updatedAtEpoch = now
                        )
                    )
                    approvedCount++
                }
        }
        return approvedCount
    }

    suspend fun mergePendingIntoExisting(
        pendingItemId: Long,
        targetItemId: Long
    ) {
        // Merging an item into itself would end by deleting it, so it is approved instead.
        if (pendingItemId == targetItemId) {
            approveItem(pendingItemId)
            return
        }

        val db = currentDb()
        val threshold = securePreferences.getCurrentSettings().highValueThreshold
        db.withTransaction {
            // If either item is missing, the transaction ends with no change.
            val pending = db.itemDao().getById(pendingItemId) ?: return@withTransaction
            val target = db.itemDao().getById(targetItemId) ?: return@withTransaction

            val merged = target.copy(
                confidence = maxOf(target.confidence, pending.confidence),
                aiVendor = pending.aiVendor.ifBlank { target.aiVendor },
                aiPriceUrl = pending.aiPriceUrl.ifBlank { target.aiPriceUrl },
                aiTickers = pending.aiTickers.ifBlank { target.aiTickers },
                aiSubcategory = pending.aiSubcategory.ifBlank { target.aiSubcategory },
                aiMarketData = pending.aiMarketData.ifBlank { target.aiMarketData },
                imagePath = target.imagePath ?: pending.imagePath,
                imageCount = target.imageCount + pending.imageCount,
                description = buildString {
                    // Two non-blank texts are joined with a "[Merged]" line between them. If both
                    // are blank, the target's original description is kept.
                    val existing = target.description.orEmpty()
                    val incoming = pending.description.orEmpty()
                    if (existing.isBlank()) append(incoming)
                    else if (incoming.isBlank()) append(existing)
                    else {
                        append(existing)
                        append("\n\n[Merged]\n")
                        append(incoming)
                    }
                }.ifBlank { target.description },
                isHighValue = target.isHighValue || pending.isHighValue || pending.estimatedValue >= threshold,
                estimatedValue = if (target.estimatedValue > 0.0 && pending.estimatedValue > 0.0) {
                    (target.estimatedValue + pending.estimatedValue) / 2.0
                } else {
                    // Both values are averaged only when both are positive, so 100 and 300 give
                    // 200. When one is 0, the other value is kept, so 0 and 250 give 250.
                    maxOf(target.estimatedValue, pending.estimatedValue)
                },
                updatedAtEpoch = System.currentTimeMillis()
            )

            db.itemDao().update(merged)
            // The target is updated before the pending row is deleted, inside the same
            // transaction.
            db.itemDao().delete(pending)
        }
    }

    suspend fun discardPendingItem(itemId: Long) {
        deleteItem(itemId)
    }

    suspend fun recomputeHighValueFlags(threshold: Double) {
        currentDb().itemDao().recomputeHighValueFlags(threshold)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAllJobs(): Flow<List<PendingAnalysisJobEntity>> {
        // flatMapLatest cancels the previous DAO flow, so rows from an older database stop
        // reaching collectors.
        return dbEpoch.flatMapLatest { currentDb().pendingAnalysisJobDao().observeAll() }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeActiveJobsCount(): Flow<Int> {
        return dbEpoch.flatMapLatest { currentDb().pendingAnalysisJobDao().observeActiveCount() }
    }

    suspend fun enqueueAnalysisJob(
        locationId: Long?,
        jobType: AnalysisJobType,
        mediaFilePath: String,
        mimeType: String = "",
        targetItemId: Long? = null,
        promptHint: String = ""
    ): Long {
        val db = currentDb()
        // A blank path is stored as blank, and any other path is stored relative to media storage.
        val relative = if (mediaFilePath.isBlank()) ""
        else mediaStorageHelper.toRelativePath(mediaStorageHelper.resolveFile(mediaFilePath))
        // When no MIME type is given, a default is chosen from the job type.
        val resolvedMimeType = mimeType.ifBlank {
            when (jobType) {
                AnalysisJobType.VIDEO_WALKTHROUGH -> "video/mp4"
                AnalysisJobType.PHOTO_SCAN -> "image/jpeg"
                AnalysisJobType.SERIAL_OCR -> "image/jpeg"
                AnalysisJobType.PRICE_REFRESH -> "application/json"
            }
        }
        val now = System.currentTimeMillis()
        val entity = PendingAnalysisJobEntity(
            locationId = locationId,
            targetItemId = targetItemId,
            jobType = jobType,
            mediaFilePath = relative,
            mimeType = resolvedMimeType,
            promptHint = promptHint.trim(),
            status = JobStatus.QUEUED,
            attempts = 0,
            createdAtEpoch = now,
            updatedAtEpoch = now
        )
        val jobId = db.pendingAnalysisJobDao().insert(entity)
        // Scheduling happens after the insert so the worker can find the new job.
        scheduleAnalysisWorker()
        return jobId
    }

    fun scheduleAnalysisWorker() {
        val request = androidx.work.OneTimeWorkRequestBuilder<com.privovik.vaultlens.worker.AnalysisWorker>()
            .setConstraints(
                androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                androidx.work.BackoffPolicy.EXPONENTIAL,
                30,
                java.util.concurrent.TimeUnit.SECONDS
            )
            .build()
        // The unique name keeps a single chain of work. APPEND_OR_REPLACE adds this request after
        // pending work, or starts fresh if that chain failed or was cancelled.
        androidx.work.WorkManager.getInstance(context).enqueueUniqueWork(
            "vaultlens_analysis_work",
            androidx.work.ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }

    suspend fun retryFailedJobs() {
        val db = currentDb()
        val allJobs = db.pendingAnalysisJobDao().getAll()
        val failed = allJobs.filter { it.status == JobStatus.FAILED }
        val now = System.currentTimeMillis()
        // Each failed job is requeued with its attempts reset and its error cleared.
        failed.forEach { job ->
            db.pendingAnalysisJobDao().updateJobStatus(
                id = job.id,
                status = JobStatus.QUEUED,
                attempts = 0,
                lastError = null,
                updatedAtEpoch = now
            )
        }
        if (failed.isNotEmpty()) {
            scheduleAnalysisWorker()
        }
    }
}
