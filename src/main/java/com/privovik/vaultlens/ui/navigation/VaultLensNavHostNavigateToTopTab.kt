/*
 * PopUpTo option for top tab navigation: popped destinations' state is saved for restoring.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.navigation.PopUpToBuilder

private class VaultLensNavHostNavigateToTopTab : (PopUpToBuilder) -> Unit {
    override operator fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
