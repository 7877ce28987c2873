/*
 * Returns a RowScope content lambda for a button. Because isSubmitting.value is read inside the
 * lambda rather than when it is built, Compose recomposes the content each time that state
 * changes.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button content: a spinner while submitting, otherwise the label.
internal fun queueButtonLabel(
    isSubmitting: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    if (isSubmitting.value) {
        // Fixed at 18 dp with a 2 dp stroke, so the indicator does not use its default size.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Queue OCR for This Item")
    }
}
