package com.privovik.vaultlens.data.repository

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.privovik.vaultlens.data.remote.GeminiRepository
import com.privovik.vaultlens.data.remote.PriceLookupResult
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.worker.PriceRefreshAllWorker
import com.privovik.vaultlens.worker.ScheduledBackupWorker
import java.util.UUID
import java.util.concurrent.TimeUnit

class InventoryRepository(
    private val context: Context,
    private val securePreferences: SecurePreferences,
    private val geminiRepository: GeminiRepository
) {
    companion object {
        const val REFRESH_ALL_PRICES_WORK_NAME = "vaultlens_price_refresh_all"
        const val SCHEDULED_BACKUP_WORK_NAME = "vaultlens_scheduled_backup"
    }

    /**
     * Returns the total number of queued jobs, counting those already queued as well as the ones
     * re-queued here.
     */
    suspend fun retryAiConfigFailedJobs(): Int {
        val db = currentDb()
        val allJobs = db.pendingAnalysisJobDao().getAll()
        val failedConfigJobs = allJobs.filter {
            it.status == JobStatus.FAILED && Formatters.isAiConfigError(it.errorMessage)
        }
        val now = System.currentTimeMillis()

        failedConfigJobs.forEach { job ->
            db.pendingAnalysisJobDao().updateJobStatus(
                jobId = job.id,
                status = JobStatus.QUEUED,
                attemptCount = 0,
                errorMessage = null,
                updatedAt = now
            )
        }

        // Count existing queued jobs + newly queued ones
        val existingQueued = allJobs.count { it.status == JobStatus.QUEUED }
        // Both counts come from the snapshot taken before the updates, so re-queued jobs are not
        // counted twice. For example, 2 failed config jobs and 3 already queued gives 5.
        val totalQueued = failedConfigJobs.size + existingQueued

        // Without a usable AI configuration the jobs stay queued and no worker is scheduled. The
        // count is still returned.
        if (totalQueued > 0 && securePreferences.getCurrentSettings().isAiConfigured()) {
            scheduleAnalysisWorker()
        }

        return totalQueued
    }

    suspend fun clearCompletedJobs() {
        currentDb().pendingAnalysisJobDao().clearCompletedJobs()
    }

    suspend fun deleteJob(jobId: Long) {
        currentDb().pendingAnalysisJobDao().deleteById(jobId)
    }

    suspend fun refreshSingleItemPriceNow(itemId: Long): Result<PriceLookupResult> {
        val db = currentDb()
        val item = db.itemDao().getById(itemId)
            ?: return Result.failure(IllegalArgumentException("Item $itemId not found"))
        val settings = securePreferences.getCurrentSettings()
        val baseCurrency = CurrencyConfig.normalizeCode(settings.defaultCurrency)
        // The item is written only on a successful lookup. A failure is returned without touching
        // the database.
        return geminiRepository.lookupReplacementPrice(item, baseCurrency).onSuccess { result ->
            val now = System.currentTimeMillis()
            val withResult = item.copy(
                estimatedReplacementCost = result.estimatedReplacementCost,
                currency = result.currency,
                sourceUrl = result.sourceUrl,
                lastPriceCheckAt = now,
                updatedAt = now
            )
            // The high-value flag is computed on the copy carrying the new cost, so the threshold
            // is checked against the fresh price.
            val flagged = withResult.copy(
                isHighValue = computeIsHighValue(withResult, settings.highValueThreshold)
            )
            db.itemDao().update(flagged)
        }
    }

    fun enqueueRefreshAllPrices(): UUID {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<PriceRefreshAllWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any pending or running refresh-all, so the returned id always belongs to
        // the newest request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            REFRESH_ALL_PRICES_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
        return request.id
    }

    fun schedulePeriodicBackup(frequency: BackupFrequency) {
        val workManager = WorkManager.getInstance(context)
        if (frequency == BackupFrequency.OFF) {
            workManager.cancelUniqueWork(SCHEDULED_BACKUP_WORK_NAME)
            return
        }
        val repeatInterval = when (frequency) {
            BackupFrequency.DAILY -> 1L
            BackupFrequency.WEEKLY -> 7L
            // This branch is unreachable after the early return above, but the when expression
            // needs it to be exhaustive.
            BackupFrequency.OFF -> return
        }
        // Require network only when a remote sync type is configured;
        // otherwise the backup runs without network.
        val needsNetwork = securePreferences.getCurrentSettings().remoteSyncType !=
            RemoteSyncType.NONE
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (needsNetwork) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED
            )
            .setRequiresBatteryNotLow(true)
            .build()
        val request = PeriodicWorkRequestBuilder<ScheduledBackupWorker>(
            repeatInterval, TimeUnit.DAYS
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        // UPDATE changes the existing periodic work in place instead of cancelling and
        // re-enqueueing it when the interval or constraints change.
        workManager.enqueueUniquePeriodicWork(
            SCHEDULED_BACKUP_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
