/*
 * Combines stored jobs, location rollups, settings and the network flag into one
 * OfflineQueueUiState, labelling each job's location and tallying jobs by status.
 */
package com.privovik.vaultlens.ui.queue

import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.domain.model.LocationRollup

internal fun buildOfflineQueueUiState(
    jobs: List<PendingAnalysisJobEntity>,
    rollups: List<LocationRollup>,
    settings: AppSettings,
    networkAvailable: Boolean,
): OfflineQueueUiState {
    // Maps location id to breadcrumb path; if two rollups share an id, the last one wins.
    val locationNameById = rollups.associate { rollup -> rollup.location.id to rollup.breadcrumbPath }
    // Jobs with no target id, or an id without a rollup, get the General Inventory label.
    val jobsUi = jobs.map { job ->
        OfflineJobItemUi(
            job = job,
            locationLabel = job.targetLocationId?.let(locationNameById::get) ?: "General Inventory",
        )
    }

    // UPLOADING and ANALYZING both count as active; any other status falls in no count.
    return OfflineQueueUiState(
        isOnline = networkAvailable,
        isAiConfigured = settings.isAiConfigured,
        activeProviderName = settings.aiProvider.displayName,
        missingAiConfigMessage = settings.missingAiConfigMessage,
        jobs = jobsUi,
        queuedCount = jobs.count { it.status == JobStatus.QUEUED },
        activeCount = jobs.count { it.status == JobStatus.UPLOADING || it.status == JobStatus.ANALYZING },
        failedCount = jobs.count { it.status == JobStatus.FAILED },
        completedCount = jobs.count { it.status == JobStatus.COMPLETED },
    )
}
