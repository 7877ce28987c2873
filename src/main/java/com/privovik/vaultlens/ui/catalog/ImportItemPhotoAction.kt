/*
 * Wraps the image-import callback as a no-argument action that always requests an item-photo
 * attachment.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.domain.model.AttachmentType

internal class ImportItemPhotoAction(
    private val onImportImageWithType: (AttachmentType) -> Unit
) : () -> Unit {
    override fun invoke() {
        onImportImageWithType(AttachmentType.ITEM_PHOTO)
    }
}
