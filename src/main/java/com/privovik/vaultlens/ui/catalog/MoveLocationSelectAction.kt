/*
 * Marks a rollup's location as selected by writing its id into the shared state, which makes
 * readers of that state recompose.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState
import com.privovik.vaultlens.domain.model.LocationRollup

private class MoveLocationSelectAction(
    private val rollup: LocationRollup,
    private val selectedId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = rollup.location.id
    }
}
