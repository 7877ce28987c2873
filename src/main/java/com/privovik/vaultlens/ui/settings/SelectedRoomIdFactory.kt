/*
 * Each call creates a separate Compose state holding a nullable room id, initially null.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedRoomIdFactory : () -> MutableState<Long?> {
    override fun invoke(): MutableState<Long?> = mutableStateOf(null)
}
