/*
 * PopUpTo option for filtered catalog navigation: popped destinations' state is not saved.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.navigation.PopUpToBuilder

private class VaultLensNavHostNavigateToCatalogFiltered : (PopUpToBuilder) -> Unit {
    override operator fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = false
    }
}
