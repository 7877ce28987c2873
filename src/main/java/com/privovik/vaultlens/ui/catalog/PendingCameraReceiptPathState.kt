/*
 * Each invocation creates a new nullable string state that starts out as null.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingCameraReceiptPathState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
