/*
 * Each call returns a new, independent boolean state that starts at false.
 */
package com.privovik.vaultlens.ui.review

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReasoningExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
