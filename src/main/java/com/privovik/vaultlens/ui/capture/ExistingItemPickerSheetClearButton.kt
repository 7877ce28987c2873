/*
 * Draws a clear icon that empties the shared query state. Because the button reads that same
 * state, a click also hides it on the next recomposition.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ExistingItemPickerSheetClearButton(
    private val searchQuery: MutableState<String>
) {
    // Shown only while there is search text to clear.
    @Composable
    operator fun invoke() {
        if (searchQuery.value.isNotEmpty()) {
            // Remembered inside the branch, so it is discarded when the text empties and rebuilt
            // when text returns.
            val onClick = remember { ExistingItemPickerSheetClearSearch(searchQuery) }
            IconButton(onClick = onClick) {
                Icon(Icons.Default.Clear, contentDescription = null)
            }
        }
    }
}
