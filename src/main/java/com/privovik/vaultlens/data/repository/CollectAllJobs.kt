/*
 * Forwards every job list emitted by the current database's pending analysis job DAO into the
 * given collector.
 */
package com.privovik.vaultlens.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun collectAllJobs(
    repository: InventoryRepository,
    collector: FlowCollector<Any?>,
    dataVersion: Long,
    ) {
    collector.emitAll(repository.currentDb().pendingAnalysisJobDao().observeAll())
}
