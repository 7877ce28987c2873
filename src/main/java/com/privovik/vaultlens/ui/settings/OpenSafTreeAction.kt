/*
 * Launches the given activity-result launcher with null input, and results arrive through that
 * launcher's registered callback.
 */
package com.privovik.vaultlens.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenSafTreeAction(
    private val openSafTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
) : () -> Unit {
    override fun invoke() {
        openSafTreeLauncher.launch(null)
    }
}
