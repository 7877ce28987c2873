package com.privovik.vaultlens.ui.catalog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privovik.vaultlens.domain.model.AttachmentType

// Labels of the import menus: each names the attachment type its item imports as.
internal val importImageReceiptLabel = typeLabel(AttachmentType.RECEIPT)
internal val importImageItemPhotoLabel = typeLabel(AttachmentType.ITEM_PHOTO)
internal val importImageWarrantyLabel = typeLabel(AttachmentType.WARRANTY)
internal val importImageSerialPlateLabel = typeLabel(AttachmentType.SERIAL_PLATE)
internal val importPdfManualLabel = typeLabel(AttachmentType.MANUAL)
internal val importPdfWarrantyLabel = typeLabel(AttachmentType.WARRANTY)
internal val importPdfReceiptLabel = typeLabel(AttachmentType.RECEIPT)

private fun typeLabel(type: AttachmentType): @Composable () -> Unit = { Text(type.displayName) }
