/*
 * Draws the rider table's heading at the left margin, 13 below the given top.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles

internal class RiderTableTitle(
    private val tableTitleY: Float,
    private val styles: PdfStyles
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        canvas.drawText("HIGH-VALUE & SCHEDULED RIDER SUMMARY", 36f, tableTitleY + 13f, styles.sectionHeading)
    }
}
