/*
 * Shows the modal sheet where a new capture starts: the user picks a location from a dropdown,
 * then taps one of four buttons, each tied to its own capture callback. The picked id lives in one
 * remembered state. That state object, not its value, goes both to the dropdown content and to
 * every button action. The sheet starts from activeLocationId and goes back to it whenever the
 * caller passes a different value.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.LocationRollup

/**
 * Capture chooser: a location picker and one button per capture mode. Each mode passes the
 * location chosen here (null when unassigned) to its callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun QuickCaptureBottomSheet(
    locationRollups: List<LocationRollup>,
    activeLocationId: Long?,
    onDismiss: () -> Unit,
    onCaptureVideo: (Long?) -> Unit,
    onCapturePhoto: (Long?) -> Unit,
    onCaptureOcr: (Long?) -> Unit,
    onManualEntry: (Long?) -> Unit,
) {
    // Keyed on activeLocationId. While that argument stays the same, a pick made in the sheet
    // survives recomposition. When the caller passes a new id, the state is rebuilt and the
    // earlier pick is dropped.
    val selectedLocationId = remember(activeLocationId) { mutableStateOf(activeLocationId) }
    // Starts collapsed each time the sheet enters composition. After that, only onExpandedChange
    // from ExposedDropdownMenuBox and the dropdown content, which receives this state, change it.
    val locationDropdownExpanded = remember { mutableStateOf(false) }
    // Looked up on every recomposition so the field label follows the picked id.
    val selectedRollup = locationRollups.firstOrNull { it.location.id == selectedLocationId.value }

    // Swiping the sheet away or tapping outside it calls onDismiss. onDismiss is not handed to any
    // of the button actions below, so a capture choice does not close the sheet through it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("New Capture", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            ExposedDropdownMenuBox(
                expanded = locationDropdownExpanded.value,
                onExpandedChange = { locationDropdownExpanded.value = it },
            ) {
                // The factory returns content built for the dropdown box's scope, so it is invoked
                // with this box scope as its receiver. It receives the expanded and selected-id
                // states themselves rather than their current values.
                LocationDropdownMenuBoxContent(selectedRollup, locationRollups, locationDropdownExpanded, selectedLocationId)
                    .invoke(this)
            }
            // Each pair maps a button label to an action built around the same selectedLocationId
            // state object and that mode's callback. Each button fills the full width and calls
            // its action directly when clicked.
            listOf(
                "Video Walkthrough" to SelectVideoWalkthroughAction(onCaptureVideo, selectedLocationId),
                "Photo Scan" to SelectPhotoScanAction(onCapturePhoto, selectedLocationId),
                "Serial Plate OCR" to SelectSerialOcrAction(onCaptureOcr, selectedLocationId),
                "Add Item Manually" to AddManualItemAction(onManualEntry, selectedLocationId),
            ).forEach { (label, action) ->
                OutlinedButton(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
    }
}
