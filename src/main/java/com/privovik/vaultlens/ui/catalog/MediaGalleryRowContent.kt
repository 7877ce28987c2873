package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.lazy.LazyListScope
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.MediaAttachmentEntity

private class MediaGalleryRowContent(
    private val sortedAttachments: List<MediaAttachmentEntity>,
    private val onTapAttachment: (MediaAttachmentEntity) -> Unit,
    private val container: AppContainer,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        with(lazyRow) {
        // Keying by id keeps each item's state with its attachment when the list reorders; ids
        // must be unique. A null content type puts every item in one reuse pool.
        val tile = MediaGalleryItemContent(sortedAttachments, onTapAttachment, container)
        items(sortedAttachments.size, key = { sortedAttachments[it].id }, contentType = { null }) { index ->
            with(tile) { invoke(index) }
        }
        }
    }
}
