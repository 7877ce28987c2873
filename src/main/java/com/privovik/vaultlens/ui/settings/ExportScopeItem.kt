/*
 * Renders the claim-packet export section as one lazy list item, reading scope, room and dropdown
 * state from Compose state holders and writing the user's choices back into them. The export
 * buttons pass the resolvedExportScope given at construction to the view model, and when that
 * scope is null, pressing export does nothing.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.privovik.vaultlens.domain.model.ExportScope

internal class ExportScopeItem(
    private val selectedScopeOption: MutableState<ExportScopeOption>,
    private val selectedRoomId: MutableState<Long?>,
    private val state: State<SettingsExportUiState>,
    private val roomDropdownExpanded: MutableState<Boolean>,
    private val viewModel: SettingsExportViewModel,
    private val resolvedExportScope: ExportScope?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
            ClaimPacketExportSection(
                selectedScopeOption = selectedScopeOption.value,
                onScopeOptionSelected = remember(selectedScopeOption) {
                    { option: ExportScopeOption -> selectedScopeOption.value = option }
                },
                locations = state.value.locations,
                selectedLocationId = selectedRoomId.value,
                roomMenuExpanded = roomDropdownExpanded.value,
                onRoomMenuExpandedChange = remember {
                    { expanded: Boolean -> roomDropdownExpanded.value = expanded }
                },
                onRoomSelected = remember(selectedRoomId) {
                    { roomId: Long ->
                        selectedRoomId.value = roomId
                        // Picking a room also closes the dropdown.
                        roomDropdownExpanded.value = false
                    }
                },
                isExportingPdf = state.value.isExportingPdf,
                isExportingCsv = state.value.isExportingCsv,
                onExportPdf = { resolvedExportScope?.let(viewModel::exportPdf) },
                onExportCsv = { resolvedExportScope?.let(viewModel::exportCsv) },
            )
    }
}
