/*
 * PopUpTo option for AI settings navigation: popped destinations' state is not saved.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.navigation.PopUpToBuilder

private class VaultLensNavHostNavigateToAiSettings : (PopUpToBuilder) -> Unit {
    override operator fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = false
    }
}
