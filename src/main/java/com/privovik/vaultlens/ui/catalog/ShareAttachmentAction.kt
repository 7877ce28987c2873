/*
 * Binds one attachment to a share callback as a no-argument function that passes that attachment
 * when invoked.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.data.local.MediaAttachmentEntity

class ShareAttachmentAction(
    private val onShareAttachment: (MediaAttachmentEntity) -> Unit,
    private val attachment: MediaAttachmentEntity
) : Function0<Unit> {
    override fun invoke() {
        onShareAttachment(attachment)
    }
}
