/*
 * Renders the card shown once a serial or model plate has been cropped: a header with a re-crop
 * button, a preview of the cropped image, and submit buttons that change with whether a target
 * item id is set. All shared state comes from the caller as State or MutableState holders. Each
 * button's click handler comes from a factory call that receives those holders along with the
 * scope, container and snackbar host. Writes to the holders, such as isSubmitting or
 * selectedTargetItemId, drive recomposition and so decide which branch and which enabled states
 * are shown.
 */
package com.privovik.vaultlens.ui.capture

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.ItemWithMedia
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it can only be called inside a Column, and it lays out its own
 * scrolling Column there. selectedTargetItem is passed apart from selectedTargetItemId and can be
 * null while the id is set, so the body handles that case separately.
 */
@Composable
internal fun ColumnScope.SerialOcrCaptureCardContent(
    context: Context,
    preview: CapturedPlatePreview,
    container: AppContainer,
    capturedPlate: MutableState<CapturedPlatePreview?>,
    selectedTargetItemId: MutableState<Long?>,
    selectedTargetItem: ItemWithMedia?,
    showItemPickerSheet: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    scope: CoroutineScope,
    locationId: Long?,
    approvedItems: State<List<ItemWithMedia>>,
    snackbarHostState: SnackbarHostState,
    queuedBannerText: MutableState<String>,
) {
    // rememberScrollState keeps the scroll offset across recompositions. Padding sits after
    // verticalScroll in the chain, so it is part of the scrolled content rather than a fixed inset
    // around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "Cropped Serial / Model Plate",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )

            // DiscardPlateAction is built during composition and returns the click handler, so a fresh
            // handler is built on each recomposition.
            TextButton(
                onClick = DiscardPlateAction(
                    plate = preview,
                    container = container,
                    capturedPlate = capturedPlate,
                ),
            ) {
                Text("Re-crop")
            }
        }

        // A new Coil request is built on every recomposition, loading preview.croppedFile;
        // crossfade fades the image in once the load finishes instead of swapping it abruptly.
        val previewRequest = ImageRequest.Builder(context)
            .data(preview.croppedFile)
            .crossfade(true)
            .build()

        // Fit scales the crop to lie wholly inside the full-width, 130dp box, and the black
        // background fills any margin left over. clip comes before background, so the black fill
        // also takes the 14dp rounded corners.
        AsyncImage(
            model = previewRequest,
            contentDescription = "Cropped serial plate preview",
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black)
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant,
                    shape = RoundedCornerShape(14.dp),
                ),
            contentScale = ContentScale.Fit,
        )

        // With a target item chosen the crop is attached to it; otherwise it is saved for review.
        if (selectedTargetItemId.value != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                // With the id set but no resolved item, the elvis branch shows generic text
                // instead of a row. When the item is present, onSelect writes back the same id, so
                // tapping the row keeps the current selection.
                selectedTargetItem?.let { item ->
                    ApprovedItemRow(
                        item = item,
                        isSelected = true,
                        onSelect = { selectedTargetItemId.value = item.item.id },
                        isEnabled = true,
                        showItemPickerSheet = showItemPickerSheet,
                    )
                } ?: Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = "Selected target item",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "This serial crop will be attached directly to the selected approved vault item.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The handler is rebuilt on each recomposition, so it captures the current
            // selectedTargetItem and locationId. enabled is false while isSubmitting holds true,
            // which stops a second tap from starting another submission.
            Button(
                onClick = QueuePlateForSelectedItemAction(
                    plate = preview,
                    selectedTargetItemId = selectedTargetItemId,
                    scope = scope,
                    isSubmitting = isSubmitting,
                    selectedTargetItem = selectedTargetItem,
                    locationId = locationId,
                    container = container,
                    approvedItems = approvedItems,
                    snackbarHostState = snackbarHostState,
                    capturedPlate = capturedPlate,
                    queuedBannerText = queuedBannerText,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting.value,
            ) {
                // queueButtonLabel returns a lambda with a RowScope receiver; passing the Button's
                // own RowScope as this runs it as the button content, with the label decided from
                // isSubmitting.
                queueButtonLabel(isSubmitting)(this)
            }
        } else {
            // Same factory shape as the targeted path but without selectedTargetItemId, since no
            // id is set in this branch.
            Button(
                onClick = QueuePlateWithoutTargetAction(
                    plate = preview,
                    scope = scope,
                    isSubmitting = isSubmitting,
                    selectedTargetItem = selectedTargetItem,
                    locationId = locationId,
                    container = container,
                    approvedItems = approvedItems,
                    snackbarHostState = snackbarHostState,
                    capturedPlate = capturedPlate,
                    queuedBannerText = queuedBannerText,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting.value,
            ) {
                Text("Save Crop For Review")
            }

            // remember with no keys keeps the first handler for as long as this call stays in the
            // composition. Because it holds the MutableState holder and not its value, later
            // writes to showItemPickerSheet are still seen.
            OutlinedButton(
                onClick = remember { ShowItemPickerAction(showItemPickerSheet) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting.value,
            ) {
                // Gives the user a route from the no-target branch to choosing an item, after
                // which the selectedTargetItemId branch above can be shown.
                Text("Attach to Approved Item")
            }
        }
    }
}
