/*
 * Adds four image-import entries to a dropdown column. Each entry calls onImportImageWithType with
 * its own fixed AttachmentType. The receipt and item-photo entries wrap that call in action
 * objects, while the warranty and serial-plate entries use inline lambdas.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.privovik.vaultlens.domain.model.AttachmentType

@Composable
fun ColumnScope.ImageMenuItems(
    onImportImageWithType: (AttachmentType) -> Unit
) {
    // remember is keyed on the callback, so the action object is reused across recompositions and
    // rebuilt only when a different callback arrives.
    DropdownMenuItem(
        text = importImageReceiptLabel,
        onClick = remember(onImportImageWithType) { ImportReceiptAction(onImportImageWithType) }
    )
    DropdownMenuItem(
        text = importImageItemPhotoLabel,
        onClick = remember(onImportImageWithType) { ImportItemPhotoAction(onImportImageWithType) }
    )
    DropdownMenuItem(
        text = importImageWarrantyLabel,
        onClick = {
                onImportImageWithType(AttachmentType.WARRANTY)
            }
    )
    DropdownMenuItem(
        text = importImageSerialPlateLabel,
        onClick = {
                onImportImageWithType(AttachmentType.SERIAL_PLATE)
            }
    )
}
