/*
 * Renders the location picker inside an exposed dropdown menu box, using two MutableState holders
 * shared with the caller: one for whether the menu is open, one for the chosen location id. The
 * field's text comes from selectedRollup, not from selectedLocationId, so the caller must supply
 * the matching rollup for a new pick to show.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.LocationRollup

/**
 * Location dropdown menu box content.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class LocationDropdownMenuBoxContent(
    private val selectedRollup: LocationRollup?,
    private val locations: List<LocationRollup>,
    private val locationDropdownExpanded: MutableState<Boolean>,
    private val selectedLocationId: MutableState<Long?>
) {
  /**
   * Needs the enclosing ExposedDropdownMenuBox scope for menuAnchor and ExposedDropdownMenu; a
   * null selectedRollup shows "Unassigned Location".
   */
  @Composable
  fun invoke(scope: ExposedDropdownMenuBoxScope) {
    // Read-only field that only anchors the dropdown menu
    OutlinedTextField(
        value = this.selectedRollup?.breadcrumbPath ?: "Unassigned Location",
        onValueChange = {},
        modifier = with(scope) { Modifier.fillMaxWidth().menuAnchor() },
        readOnly = true,
        label = { Text("Location") },
        leadingIcon = { Icon(Icons.Filled.LocationOn, contentDescription = null) },
        trailingIcon = {
          ExposedDropdownMenuDefaults.TrailingIcon(expanded = this.locationDropdownExpanded.value, modifier = Modifier.size(20.dp))
        },
        singleLine = true
    )
    // Dismissing the menu sets the shared flag false, which also resets the trailing icon.
    scope.ExposedDropdownMenu(
        expanded = this.locationDropdownExpanded.value,
        onDismissRequest = { this.locationDropdownExpanded.value = false }
    ) {
      // Lists the locations in order, and an empty list opens an empty menu; each click stores
      // that location's id and closes the menu.
      locations.forEach { location ->
        DropdownMenuItem(
            text = { Text(text = location.breadcrumbPath, maxLines = 1) },
            onClick = {
              selectedLocationId.value = location.location.id
              locationDropdownExpanded.value = false
            }
        )
      }
    }
  }
}
