/*
 * Draws the core details card for one item in a lazy list, showing the item and its location path.
 * Its move and edit taps only set dialog flags in state owned by the caller, while the
 * serial-plate scan is passed on to the supplied callback along with the item.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.ItemWithMedia

class ItemDetailCoreItem(
    private val item: ItemEntity,
    private val entry: ItemWithMedia,
    private val onScanSerialPlate: (Long?, Long) -> Unit,
    private val showMoveLocationDialog: MutableState<Boolean>,
    private val showEditDialog: MutableState<Boolean>
) {
    /**
     * The move and edit actions are remembered without keys, so each keeps the MutableState it
     * first received across recompositions. The scan action is rebuilt only when onScanSerialPlate
     * or item changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = CoreDetailsCard(
        item = item,
        locationPath = entry.locationPath,
        onMoveClick = remember { ShowMoveLocationDialogAction(showMoveLocationDialog) },
        onScanSerialPlateClick = remember(onScanSerialPlate, item) { ScanSerialPlateAction(onScanSerialPlate, item) },
        onEditClick = remember { ShowEditDialogAction(showEditDialog) }
    )
}
