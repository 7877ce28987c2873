package com.privovik.vaultlens.data.export

import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles

internal class RiderTableContinuedTitle(
    private val contY: Float,
    private val styles: PdfStyles
) : (android.graphics.Canvas) -> Unit {
    override fun invoke(canvas: android.graphics.Canvas) {
        // Same 13-point offset as the first title, so continued pages line up.
        canvas.drawText("HIGH-VALUE & SCHEDULED RIDER SUMMARY (CONTINUED)", 36f, contY + 13f, styles.sectionHeading)
    }
}
