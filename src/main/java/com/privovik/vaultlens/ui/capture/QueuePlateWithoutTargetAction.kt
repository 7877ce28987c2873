/*
 * Callback that queues OCR for a captured plate without a target item id. It forwards the same
 * arguments as QueuePlateForSelectedItemAction to queuePlateJob, except that the final id argument
 * is always null.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlinx.coroutines.CoroutineScope

internal class QueuePlateWithoutTargetAction(
    private val plate: CapturedPlatePreview,
    private val scope: CoroutineScope,
    private val isSubmitting: MutableState<Boolean>,
    private val selectedTargetItem: ItemWithMedia?,
    private val locationId: Long?,
    private val container: AppContainer,
    private val approvedItems: State<List<ItemWithMedia>>,
    private val snackbarHostState: SnackbarHostState,
    private val capturedPlate: MutableState<CapturedPlatePreview?>,
    private val queuedBannerText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Null is passed even if an item id is currently selected. selectedTargetItem is still
        // forwarded exactly as it was captured when this action was built.
        queuePlateJob(
            scope,
            isSubmitting,
            selectedTargetItem,
            locationId,
            container,
            approvedItems,
            snackbarHostState,
            capturedPlate,
            queuedBannerText,
            plate,
            null,
        )
    }
}
