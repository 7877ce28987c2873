/*
 * Writes the row's location id into the shared selection state and replaces any earlier choice;
 * composables that read it recompose.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.domain.model.LocationRollup

private class MoveLocationSelectRowAction(
    private val rollup: LocationRollup,
    private val selectedId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = rollup.location.id
    }
}
