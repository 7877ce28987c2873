package com.privovik.vaultlens.ui.dashboard

import com.privovik.vaultlens.domain.model.LocationRollup

// Lazy list key: one stable key per location.
internal object LocationKeySelector : (LocationRollup) -> Any {
    /**
     * Ids must be unique within one list; lazy lists reject duplicate keys.
     */
    override fun invoke(it: LocationRollup): Any = it.location.id
}
