/*
 * Adds three PDF-import entries to a dropdown column: manual, warranty and receipt. Each entry
 * calls onImportPdfWithType with its fixed AttachmentType.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import com.privovik.vaultlens.domain.model.AttachmentType

@Composable
fun ColumnScope.PdfMenuItems(
    onImportPdfWithType: (AttachmentType) -> Unit
) {
    // These onClick lambdas are created anew on each composition, since none is wrapped in
    // remember.
    DropdownMenuItem(
        text = importPdfManualLabel,
        onClick = {
                onImportPdfWithType(AttachmentType.MANUAL)
            }
    )
    DropdownMenuItem(
        text = importPdfWarrantyLabel,
        onClick = {
                onImportPdfWithType(AttachmentType.WARRANTY)
            }
    )
    DropdownMenuItem(
        text = importPdfReceiptLabel,
        onClick = {
                onImportPdfWithType(AttachmentType.RECEIPT)
            }
    )
}
