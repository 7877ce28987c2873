/*
 * Callback that starts a request for the given permissions through a launcher whose result maps
 * each permission to a granted flag.
 */
package com.privovik.vaultlens.ui.permissions

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestPermissionsAction(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissions: List<String>
) : () -> Unit {
    override fun invoke() {
        launcher.launch(permissions.toTypedArray())
    }
}
