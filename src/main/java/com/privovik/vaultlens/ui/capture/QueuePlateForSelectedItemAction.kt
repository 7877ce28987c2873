/*
 * Callback that queues OCR for a captured plate against the target item the user selected. It
 * holds the screen's shared states, coroutine scope, container and snackbar host, and forwards all
 * of them to queuePlateJob together with the current selected id.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlinx.coroutines.CoroutineScope

internal class QueuePlateForSelectedItemAction(
    private val plate: CapturedPlatePreview,
    private val selectedTargetItemId: MutableState<Long?>,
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
        // The selected id is read from state when the action runs, not when it is built, so a
        // selection made after construction is still used. By contrast, selectedTargetItem is the
        // value captured at construction.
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
            selectedTargetItemId.value,
        )
    }
}
