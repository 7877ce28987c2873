/*
 * Binds one attachment to the tap callback, so that a click handler with no arguments can pass
 * that attachment on.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.data.local.MediaAttachmentEntity

private class MediaGalleryTapAction(
    private val onTapAttachment: (MediaAttachmentEntity) -> Unit,
    private val attachment: MediaAttachmentEntity,
) : () -> Unit {
    override fun invoke() {
        onTapAttachment(attachment)
    }
}
