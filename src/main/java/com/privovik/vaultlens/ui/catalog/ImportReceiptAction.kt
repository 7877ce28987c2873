/*
 * Wraps the image-import callback as a no-argument action that always requests a receipt
 * attachment.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.domain.model.AttachmentType

internal class ImportReceiptAction(
    private val onImportImageWithType: (AttachmentType) -> Unit
) : () -> Unit {
    override fun invoke() {
        onImportImageWithType(AttachmentType.RECEIPT)
    }
}
