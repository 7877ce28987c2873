package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.LocationEntity

/** Map [LocationEntity] → its name for path joins in resolvePath. */
internal object LocationNameSelector : (LocationEntity) -> CharSequence {
    /**
     * Each location contributes only its name to the joined path.
     */
    override operator fun invoke(location: LocationEntity): CharSequence = location.name
}
