/*
 * Each invocation creates a new nullable string state initialised to "MANUAL", separate from
 * earlier calls.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingPdfAttachmentTypeNameState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>("MANUAL")
    }
}
