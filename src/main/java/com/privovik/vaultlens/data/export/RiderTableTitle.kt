package com.privovik.vaultlens.data.export

import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles

internal class RiderTableTitle(
    private val tableTitleY: Float,
    private val styles: PdfStyles
) : (android.graphics.Canvas) -> Unit {
    override fun invoke(canvas: android.graphics.Canvas) {
        // The baseline is 13 points below tableTitleY, so tableTitleY marks the top of the
        // heading.
        canvas.drawText("HIGH-VALUE & SCHEDULED RIDER SUMMARY", 36f, tableTitleY + 13f, styles.sectionHeading)
    }
}
