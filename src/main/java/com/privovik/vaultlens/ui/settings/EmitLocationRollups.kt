package com.privovik.vaultlens.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// flatMapLatest body: each upstream value switches to a fresh location rollup stream.
internal suspend fun SettingsExportViewModel.emitLocationRollups(
    collector: FlowCollector<Any?>,
    value: Int,
) = collector.emitAll(inventoryRepository.observeLocationRollups())
