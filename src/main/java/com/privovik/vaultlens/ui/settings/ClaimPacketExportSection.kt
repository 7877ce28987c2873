/*
 * Draws the claim packet export card purely from parameters. The caller holds the chosen scope,
 * room id and menu-open flag, and this code turns taps into callbacks. Choosing the specific-room
 * scope reveals a room button whose dropdown lists every location rollup, and picking one reports
 * its location id. The PDF and CSV buttons share one readiness check but each has its own busy
 * flag, so one format can export while the other stays available.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.LocationRollup

/**
 * Claim packet card: scope chips, a room menu for the specific-room scope, and the PDF and CSV
 * export buttons. Export stays disabled for a specific room until one is picked.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ClaimPacketExportSection(
    selectedScopeOption: ExportScopeOption,
    onScopeOptionSelected: (ExportScopeOption) -> Unit,
    locations: List<LocationRollup>,
    selectedLocationId: Long?,
    roomMenuExpanded: Boolean,
    onRoomMenuExpandedChange: (Boolean) -> Unit,
    onRoomSelected: (Long) -> Unit,
    isExportingPdf: Boolean,
    isExportingCsv: Boolean,
    onExportPdf: () -> Unit,
    onExportCsv: () -> Unit,
) {
    // The scope is ready unless it is specific room with no room chosen. For example, ENTIRE_HOME
    // with a null id is ready, while SPECIFIC_ROOM with a null id is not.
    val scopeReady = selectedScopeOption != ExportScopeOption.SPECIFIC_ROOM || selectedLocationId != null
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Claim Packet Export", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            ChoiceChips(ExportScopeOption.entries, selectedScopeOption, ExportScopeOption::label, onScopeOptionSelected)
            if (selectedScopeOption == ExportScopeOption.SPECIFIC_ROOM) {
                Box {
                    // A selected id that matches no listed rollup gives null, so the button shows
                    // the prompt as if nothing were chosen.
                    val selected = locations.firstOrNull { it.location.id == selectedLocationId }
                    OutlinedButton(onClick = { onRoomMenuExpandedChange(true) }) {
                        // The label prefers a non-blank breadcrumb path, then the location's own
                        // name, then the prompt text.
                        Text(selected?.breadcrumbPath?.ifBlank { null } ?: selected?.location?.name ?: "Choose a room")
                    }
                    // The expanded flag changes only through onRoomMenuExpandedChange, set true by
                    // the button and false by the dismiss request.
                    DropdownMenu(expanded = roomMenuExpanded, onDismissRequest = { onRoomMenuExpandedChange(false) }) {
                        // Items only report the chosen id; a blank breadcrumb falls back to the
                        // location name, as on the button.
                        locations.forEach { rollup ->
                            DropdownMenuItem(
                                text = { Text(rollup.breadcrumbPath.ifBlank { rollup.location.name }) },
                                onClick = { onRoomSelected(rollup.location.id) },
                            )
                        }
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While exporting, the label changes and the button is disabled, blocking a repeat
                // tap for the same format.
                Button(onClick = onExportPdf, enabled = scopeReady && !isExportingPdf) {
                    Text(if (isExportingPdf) "Exporting PDF…" else "Export PDF")
                }
                OutlinedButton(onClick = onExportCsv, enabled = scopeReady && !isExportingCsv) {
                    Text(if (isExportingCsv) "Exporting CSV…" else "Export CSV")
                }
            }
        }
    }
}
