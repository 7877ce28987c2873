package com.privovik.vaultlens.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.RemoteSyncType
import java.util.concurrent.CancellationException

/**
 * Runs the off-device backup when a backup frequency is set and a backup destination,
 * a SAF folder or a remote sync target, is configured.
 *
 * On failure it asks for a retry while the run attempt count is below [MAX_RETRIES],
 * then fails with the error message in its output data.
 */
class ScheduledBackupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val MAX_RETRIES = 3
    }

    override suspend fun doWork(): Result {
        val container = VaultLensApplication.from(applicationContext).container
        val settings = container.securePreferences.currentSettings

        // Success, so a disabled schedule is never retried or reported as an error.
        if (settings.backupFrequency == BackupFrequency.OFF) return Result.success()

        // A blank URI counts as no SAF folder.
        val hasSaf = !settings.safBackupTreeUri.isNullOrBlank()
        val hasRemote = settings.remoteSyncType != RemoteSyncType.NONE
        if (!hasSaf && !hasRemote) {
            return Result.success(
                workDataOf("status" to "Skipped: no backup destination configured")
            )
        }

        return try {
            container.backupManager.runOffsiteBackup()
                .fold(
                    onSuccess = { status ->
                        Result.success(workDataOf("status" to (status ?: "Backup completed")))
                    },
                    onFailure = { error ->
                        if (runAttemptCount < MAX_RETRIES) {
                            // runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and
                            // attempt 3 fails, giving at most four runs.
                            Result.retry()
                        } else {
                            Result.failure(
                                workDataOf("error" to (error.message ?: "Scheduled backup failed"))
                            )
                        }
                    }
                )
        } catch (e: CancellationException) {
            // Rethrown so stopping or cancelling the work ends the coroutine as cancelled; the
            // Exception catch below would otherwise turn it into a retry or failure.
            throw e
        } catch (e: Exception) {
            // A thrown exception gets the same retry limit as a failed Result.
            if (runAttemptCount < MAX_RETRIES) {
                Result.retry()
            } else {
                Result.failure(workDataOf("error" to (e.message ?: "Scheduled backup error")))
            }
        }
    }
}
