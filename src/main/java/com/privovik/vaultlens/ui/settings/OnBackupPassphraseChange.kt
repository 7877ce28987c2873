/*
 * Callback that stores each new backup passphrase string in shared Compose state.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState

internal class OnBackupPassphraseChange(
    private val backupPassphrase: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        backupPassphrase.value = it
    }
}
