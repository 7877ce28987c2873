/*
 * Wraps the permanent-denial message in a function object, so it can fill any slot that takes a
 * @Composable () -> Unit.
 */
package com.privovik.vaultlens.ui.permissions

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DeniedPermissionText(
    private val neededNames: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // neededNames is inserted into the sentence as given, so the caller must pass names
        // already readable to the user.
        Text(
            "Permission access was denied permanently. Open App Settings to enable $neededNames, then return to VaultLens.",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(12.dp)
        )
    }
}
