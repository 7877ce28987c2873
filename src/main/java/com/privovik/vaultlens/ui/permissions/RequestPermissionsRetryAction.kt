/*
 * File-private twin of the request callback: each invoke launches the same permission list again
 * through the launcher.
 */
package com.privovik.vaultlens.ui.permissions

import androidx.activity.compose.ManagedActivityResultLauncher

private class RequestPermissionsRetryAction(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissions: List<String>
) : () -> Unit {
    override fun invoke() {
        launcher.launch(permissions.toTypedArray())
    }
}
