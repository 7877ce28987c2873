/*
 * Refreshes the price of each approved item one at a time in a background job, then recomputes
 * high-value flags. Settings come from the application container, and a missing AI configuration
 * fails the job at once with the settings' message under "error". Progress is published after
 * every item, with an optional pause between calls. The job asks for a retry if it is stopped
 * mid-loop, or if nothing succeeded and a transient failure occurred, within MAX_RETRIES attempts.
 */
package com.privovik.vaultlens.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.data.remote.GeminiApiException
import com.privovik.vaultlens.domain.model.ItemStatus
import kotlinx.coroutines.delay
import java.io.IOException
import java.util.concurrent.CancellationException

class PriceRefreshAllWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val appContainer = VaultLensApplication.from(applicationContext).container
        val settings = appContainer.securePreferences.getCurrentSettings()

        if (!settings.isAiConfigured) {
            return Result.failure(workDataOf("error" to settings.missingAiConfigMessage))
        }

        val items = appContainer.database.itemDao()
            .getByStatus(ItemStatus.APPROVED)

        // An empty list returns success straight away, so high-value flags are not recomputed.
        if (items.isEmpty()) {
            return Result.success(
                workDataOf(
                    "updated" to 0,
                    "total" to 0
                )
            )
        }

        val effectiveDelayMs = settings.activePriceRefreshDelayMs
        var successCount = 0
        var transientFailures = 0

        items.forEachIndexed { index, item ->
            if (isStopped) {
                return Result.retry()
            }

            try {
                val result = appContainer.inventoryRepository.refreshSingleItemPriceNow(item.id)
                if (result.isSuccess) {
                    successCount++
                } else {
                    val ex = result.exceptionOrNull()
                    // Only IO errors and retryable API errors count as transient; other failed
                    // results count toward neither counter.
                    if (ex is IOException ||
                        (ex is GeminiApiException && ex.isRetryable)) {
                        transientFailures++
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                transientFailures++
            }

            setProgress(
                workDataOf(
                    "processed" to index + 1,
                    "total" to items.size,
                    "updated" to successCount
                )
            )

            // Pauses only between items, so 3 items with a 500 ms delay wait 1000 ms in total.
            if (index < items.lastIndex && effectiveDelayMs > 0L) {
                delay(effectiveDelayMs)
            }
        }

        // Failures while recomputing flags do not affect the work result
        runCatching {
            val threshold = settings.highValueThreshold
            appContainer.inventoryRepository.recomputeHighValueFlags(threshold)
        }

        // Retry only when nothing succeeded and at least one failure was transient
        if (successCount == 0 && transientFailures > 0 && runAttemptCount < MAX_RETRIES) {
            // The attempt count starts at 0, so runs 0, 1 and 2 can retry, and run 3 reports
            // success with 0 updated.
            return Result.retry()
        }

        return Result.success(
            workDataOf(
                "updated" to successCount,
                "total" to items.size
            )
        )
    }

    companion object {
        private const val MAX_RETRIES = 3
    }
}
