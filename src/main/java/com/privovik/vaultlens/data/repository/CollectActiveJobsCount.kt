/*
 * Forwards every active-job count emitted by the current database's pending analysis job DAO into
 * the given collector.
 */
package com.privovik.vaultlens.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun collectActiveJobsCount(
    repository: InventoryRepository,
    collector: FlowCollector<Any?>,
    dataVersion: Long,
    ) {
    collector.emitAll(repository.currentDb().pendingAnalysisJobDao().observeActiveJobsCount())
}
