/*
 * Launches a document picker when invoked, filtered to the two listed MIME types.
 */
package com.privovik.vaultlens.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenBackupDocAction(
    private val openBackupDocLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The launcher's result type is Uri?, so its result callback can receive null.
        openBackupDocLauncher.launch(
            arrayOf(
                "application/zip",
                "application/octet-stream",
            ),
        )
    }
}
