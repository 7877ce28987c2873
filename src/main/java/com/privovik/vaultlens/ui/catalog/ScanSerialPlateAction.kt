package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.data.local.ItemEntity

/**
 * Opens serial-plate capture for this item, in the item's location (null when it has none).
 */
internal class ScanSerialPlateAction(
    private val onScanSerialPlate: (Long?, Long) -> Unit,
    private val item: ItemEntity
) : () -> Unit {
    override fun invoke() {
        onScanSerialPlate(item.locationId, item.id)
    }
}
