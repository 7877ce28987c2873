/*
 * Each invocation creates a new nullable string state initialised to "RECEIPT", separate from
 * earlier calls.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingImageAttachmentTypeNameState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>("RECEIPT")
    }
}
