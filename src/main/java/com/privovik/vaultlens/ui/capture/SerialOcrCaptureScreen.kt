/*
 * Runs the serial-plate capture flow. A camera preview shows a guide box, and a capture button
 * writes a raw JPEG into the cache directory. A bottom card either offers capture or, once a
 * cropped plate exists, shows the crop with options to link and queue it. Screen state is kept in
 * remembered MutableState objects handed by reference to the card, the picker and the helpers,
 * which write to them directly. queuePlateJob runs the enqueue on Dispatchers.IO under
 * NonCancellable and reports the outcome through the preview, the banner or a snackbar.
 * cleanupDiscardedPlate removes the files of a rejected crop.
 */
package com.privovik.vaultlens.ui.capture

import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.ItemWithMedia
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Captures a serial/model plate inside the guide box, shows the crop, and queues it for OCR,
 * either linked to an approved item or saved for review.
 */
@Composable
internal fun SerialOcrCaptureScreen(container: AppContainer, locationId: Long?, initialItemId: Long?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Created once per composition, so camera binding and the scaffold share the same view across
    // recompositions.
    val previewView = remember { PreviewView(context) }
    val cameraError = remember { mutableStateOf<String?>(null) }
    // cameraError goes in as a state object; its current value is what the scaffold below receives
    // on each recomposition.
    val imageCapture = rememberBoundImageCapture(previewView, cameraError)
    // The flow is built once and collected from an empty list. Until its first emission,
    // selectedTargetItem is null even when initialItemId is set, so the "Attach to" row appears
    // only once the items arrive.
    val approvedItems = remember { container.inventoryRepository.observeApprovedItemsWithMedia() }
        .collectAsState(initial = emptyList())
    val capturedPlate = remember { mutableStateOf<CapturedPlatePreview?>(null) }
    // Keyed on initialItemId, so a different starting item resets the target. The Clear button and
    // the picker sheet both write here.
    val selectedTargetItemId = remember(initialItemId) { mutableStateOf(initialItemId) }
    // Recomputed on every recomposition. An id with no match among the approved items yields null,
    // which hides the "Attach to" row.
    val selectedTargetItem = approvedItems.value.find { it.item.id == selectedTargetItemId.value }
    val showItemPickerSheet = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    // Disables the capture button from the tap until the photo either fails or is handed to
    // handleSavedImage, which receives this state.
    val isCapturing = remember { mutableStateOf(false) }
    // An empty string means no banner. queuePlateJob fills it after a successful enqueue.
    val queuedBannerText = remember { mutableStateOf("") }

    CaptureCameraScaffold("Serial Plate OCR", onBack, snackbarHostState, previewView, cameraError.value) {
        // Guide box at the fractions cropSerialPlate cuts from the photo.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Offsets and sizes are fractions of the preview, so the box sits 8% in from each side
            // and is vertically centred (0.37 + 0.26 + 0.37 = 1). On a 400×800 dp preview, for
            // example, it starts at (32, 296) dp and measures 336×208 dp.
            Box(
                Modifier
                    .offset(x = maxWidth * 0.08f, y = maxHeight * 0.37f)
                    .size(width = maxWidth * 0.84f, height = maxHeight * 0.26f)
                    .border(2.dp, Color.White, RoundedCornerShape(8.dp)),
            )
        }
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
        ) {
            // Read once into a local so the smart cast to non-null holds for the whole branch.
            val plate = capturedPlate.value
            if (plate != null) {
                Column {
                    SerialOcrCaptureCardContent(
                        context, plate, container, capturedPlate, selectedTargetItemId, selectedTargetItem,
                        showItemPickerSheet, isSubmitting, scope, locationId, approvedItems, snackbarHostState,
                        queuedBannerText,
                    )
                }
            } else {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (queuedBannerText.value.isNotEmpty()) Text(queuedBannerText.value)
                    selectedTargetItem?.let { target ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Attach to: ${target.item.name}", modifier = Modifier.weight(1f))
                            // remember without keys keeps the first action instance. It holds the
                            // state object rather than a value, so it still clears the current
                            // target later.
                            TextButton(onClick = remember { ClearTargetItemAction(selectedTargetItemId) }) { Text("Clear") }
                        }
                    }
                    Button(
                        onClick = {
                            isCapturing.value = true
                            val rawTempFile = File.createTempFile("plate_raw_", ".jpg", context.cacheDir)
                            takePhoto(
                                context, imageCapture, rawTempFile,
                                onSaved = {
                                    scope.launch { handleSavedImage(container, rawTempFile, isCapturing, capturedPlate, snackbarHostState) }
                                },
                                onError = {
                                    isCapturing.value = false
                                    rawTempFile.delete()
                                    scope.launch { showCaptureFailure(snackbarHostState, it) }
                                },
                            )
                        },
                        enabled = !isCapturing.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Capture Plate") }
                }
            }
        }
    }

    // Picking an item stores its id as the target and closes the sheet. The sheet also gets the
    // flag itself, so it can close without a pick.
    if (showItemPickerSheet.value) {
        ExistingItemPickerSheet(approvedItems.value, showItemPickerSheet) { picked ->
            selectedTargetItemId.value = picked.item.id
            showItemPickerSheet.value = false
        }
    }
}

/**
 * Queues [plate] for OCR, linked to [itemIdToLink] when set. On success the preview closes and the
 * banner says where the crop went; a failure keeps the preview for another try.
 */
internal fun queuePlateJob(
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    selectedTargetItem: ItemWithMedia?,
    locationId: Long?,
    container: AppContainer,
    approvedItems: State<List<ItemWithMedia>>,
    snackbarHostState: SnackbarHostState,
    capturedPlate: MutableState<CapturedPlatePreview?>,
    queuedBannerText: MutableState<String>,
    plate: CapturedPlatePreview,
    itemIdToLink: Long?,
) {
    // Set before launching so the card sees the submission at once. It is cleared after the result
    // arrives, whatever the outcome.
    isSubmitting.value = true
    scope.launch {
        // NonCancellable lets the enqueue run to completion even if the screen's scope is
        // cancelled meanwhile. withContext checks for cancellation again on return, so in that
        // case the state writes below are skipped.
        val result = withContext(NonCancellable + Dispatchers.IO) {
            enqueueSerialPlateJob(selectedTargetItem, itemIdToLink, locationId, container, plate, approvedItems)
        }
        isSubmitting.value = false
        // Clearing the preview puts the card back in capture mode, where the banner text set next
        // is shown.
        result.onSuccess {
            capturedPlate.value = null
            // The wording depends on itemIdToLink, not on selectedTargetItem. A selected target
            // that is not linked therefore still reads "saved for review".
            queuedBannerText.value = if (itemIdToLink != null) {
                "Plate queued for OCR on the selected item"
            } else {
                "Plate saved for review"
            }
        }
        // capturedPlate is left as is, so the user can submit again. A failure with no message
        // shows "Unknown error"; showSnackbar suspends until the snackbar is dismissed.
        result.onFailure { e ->
            snackbarHostState.showSnackbar("Failed to queue plate: ${e.message ?: "Unknown error"}")
        }
    }
}

/** Deletes the crop and its thumbnail of a plate the user threw away. */
internal fun cleanupDiscardedPlate(container: AppContainer, plate: CapturedPlatePreview) {
    // runCatching swallows any exception from the delete, and a false result for a missing file is
    // ignored too.
    runCatching { plate.croppedFile.delete() }
    // The thumbnail is optional and stored as a relative path, so it is resolved through
    // mediaStorageHelper first. Its delete is wrapped on its own, so a failure on the crop does
    // not stop it.
    plate.thumbRelativePath?.let { thumb -> runCatching { container.mediaStorageHelper.resolveFile(thumb).delete() } }
}
