/*
 * Supplies a new Compose state holding the active catalog location id, initially null.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private class VaultLensNavHostActiveCatalogLocationId :
    () -> MutableState<Long?> {
    override operator fun invoke() = mutableStateOf<Long?>(null)
}
