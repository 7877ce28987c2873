/*
 * Callback that records which attachment the user wants to delete, storing it in state shared with
 * the caller.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.runtime.MutableState

import com.privovik.vaultlens.data.local.MediaAttachmentEntity

class SetPendingDelete(
    private val pendingDeleteAttachment: MutableState<MediaAttachmentEntity?>
) : (MediaAttachmentEntity) -> Unit {
    override fun invoke(attachment: MediaAttachmentEntity) {
        // This only marks the attachment as pending and deletes nothing. A later tap overwrites an
        // earlier pending choice.
        pendingDeleteAttachment.value = attachment
    }
}
