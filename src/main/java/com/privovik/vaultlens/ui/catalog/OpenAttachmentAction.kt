/*
 * Binds one attachment to an open callback as a no-argument function that passes that attachment
 * when invoked.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.data.local.MediaAttachmentEntity

class OpenAttachmentAction(
    private val onOpenAttachment: (MediaAttachmentEntity) -> Unit,
    private val attachment: MediaAttachmentEntity
) : Function0<Unit> {
    override fun invoke() {
        onOpenAttachment(attachment)
    }
}
