/*
 * Callback that opens a URL with the platform URI handler and ignores any failure.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.platform.UriHandler

class OpenUriAction(
    private val scope: LazyItemScope,
    private val handler: UriHandler
) : (String) -> Unit {
    override fun invoke(url: String) {
        // runCatching discards exceptions from openUri, such as having no app able to handle the
        // link, so a bad link does nothing instead of crashing.
        runCatching { handler.openUri(url) }
    }
}
