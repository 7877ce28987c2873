package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.domain.model.JobStatus
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch

/**
 * Progress listener for a walkthrough job in [InventoryRepository].
 * Throttles to ≥5% increments and always forwards 100%; launches a
 * fire-and-forget write on [InventoryRepository.progressScope] so the
 * calling thread never blocks.
 */
internal class WalkthroughProgressListener(
    private val lastSentPct: AtomicInteger,
    private val repository: InventoryRepository,
    private val db: VaultLensDatabase,
    private val job: PendingAnalysisJobEntity,
) : (Int) -> Unit {
    override operator fun invoke(pct: Int) {
        val prev = lastSentPct.get()
        // Sends once progress is 5 points past the last sent value (after 10, skips 14, sends 15);
        // 100 always goes out so completion is never throttled.
        if (pct == 100 || pct - prev >= 5) {
            lastSentPct.set(pct)
            // At 75 and above, the stage reads as analyzing.
            val stage = if (pct >= 75) {
                JobStatus.ANALYZING
            } else {
                JobStatus.UPLOADING
            }
            repository.progressScope.launch {
                reportWalkthroughProgress(db, job, stage, pct)
            }
        }
    }
}
