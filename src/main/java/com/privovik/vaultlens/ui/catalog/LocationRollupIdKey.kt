/*
 * Returns a rollup's location id, which serves as a stable key for list items.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.domain.model.LocationRollup

private object LocationRollupIdKey : (LocationRollup) -> Any {
    override fun invoke(rollup: LocationRollup): Any = rollup.location.id
}
