/*
 * Drains the queue of pending analysis jobs through the inventory repository, then recomputes
 * high-value flags using the current threshold setting. Each job's status is reread after
 * processing to decide whether the pass made progress. The worker asks for a retry while jobs stay
 * queued, up to a fixed attempt limit.
 */
package com.privovik.vaultlens.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.domain.model.JobStatus
import java.util.concurrent.CancellationException

class AnalysisWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container = VaultLensApplication.from(applicationContext).container
        val repository = container.inventoryRepository
        val jobDao = container.database.pendingAnalysisJobDao()

        var sawQueuedJob = false

        // Keep draining the queue until it is empty or a pass finishes nothing while jobs were requeued.
        do {
            val queuedJobs = jobDao.getQueuedJobs()
            if (queuedJobs.isEmpty()) break
            var madeProgress = false
            for (job in queuedJobs) {
                // Returning retry here leaves the unvisited jobs queued for the next attempt.
                if (isStopped) return Result.retry()

                val processed = try {
                    repository.processPendingAnalysisJob(job.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    jobDao.updateJobStatus(
                        job.id,
                        JobStatus.FAILED,
                        0,
                        e.message ?: "Unexpected worker error"
                    )
                    false
                }

                // The status is reread from the database. COMPLETED or FAILED always counts as
                // progress, and any other non-queued status counts only if processing returned
                // true.
                val refreshed = jobDao.getById(job.id)
                when (refreshed?.status) {
                    JobStatus.QUEUED -> sawQueuedJob = true
                    JobStatus.COMPLETED, JobStatus.FAILED -> madeProgress = true
                    else -> if (processed) madeProgress = true
                }
            }
        } while (madeProgress || !sawQueuedJob)

        val threshold = container.securePreferences.getCurrentSettings().highValueThreshold
        // Any failure while recomputing flags is swallowed, so it never changes the worker's
        // result.
        runCatching {
            repository.recomputeHighValueFlags(threshold)
        }

        val remainingQueuedJobs = jobDao.getQueuedJobs()
        // runAttemptCount starts at 0, so attempts 0 to 3 can retry. From attempt 4 on, the worker
        // reports success even if jobs are still queued.
        return if (remainingQueuedJobs.isEmpty() || runAttemptCount >= MAX_WORKER_RETRIES) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    companion object {
        private const val MAX_WORKER_RETRIES = 4
    }
}
