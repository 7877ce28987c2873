/*
 * Streams the breadcrumb text for one location and recomputes it whenever the location list
 * changes.
 */
package com.privovik.vaultlens.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal suspend fun FlowCollector<String>.emitLocationPath(
        repository: InventoryRepository,
        locationId: Long?,
    ) {
        val db = repository.currentDb()
        emitAll(
            db.locationDao().observeAll().map { allLocations ->
                if (locationId == null) return@map "Unassigned"
                val locMap = allLocations.associateBy { it.id }
                // Names are joined in the order buildBreadcrumb returns them, e.g. Home, Garage,
                // Shelf gives "Home › Garage › Shelf"; an empty breadcrumb falls back to
                // "Unassigned".
                repository.buildBreadcrumb(locationId, locMap).joinToString(" › ") { it.name }
                    .ifEmpty { "Unassigned" }
            }
        )
    }
