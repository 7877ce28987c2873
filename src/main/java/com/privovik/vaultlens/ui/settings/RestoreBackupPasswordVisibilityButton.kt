/*
 * Draws an icon button that flips a shared show-password Boolean and picks its icon from the same
 * Boolean, so the icon changes on each toggle.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RestoreBackupPasswordVisibilityButton(
    private val showPw: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            // Toggles whether the password is shown in plain text
            onClick = remember { { showPw.value = !showPw.value } },
            content = {
                Icon(
                    imageVector = if (showPw.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = null,
                )
            },
        )
    }
}
