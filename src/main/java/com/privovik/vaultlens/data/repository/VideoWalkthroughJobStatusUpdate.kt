/*
 * Records one progress step of a video walkthrough job by writing the given stage and percentage
 * to the pending analysis job row in the database.
 */
package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.domain.model.JobStatus
import kotlinx.coroutines.CoroutineScope

class VideoWalkthroughJobStatusUpdate(
    private val db: VaultLensDatabase,
    private val job: PendingAnalysisJobEntity,
    private val stage: JobStatus,
    private val pct: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception from the status write is caught and discarded, so a failed progress update
        // never propagates to the caller.
        runCatching {
            db.pendingAnalysisJobDao().updateJobStatus(job.id, stage, pct, null)
        }
    }
}

/** Writes one walkthrough progress step; see [WalkthroughProgressListener]. */
internal suspend fun CoroutineScope.reportWalkthroughProgress(
    db: VaultLensDatabase,
    job: PendingAnalysisJobEntity,
    stage: JobStatus,
    pct: Int,
) = VideoWalkthroughJobStatusUpdate(db, job, stage, pct)(this)
