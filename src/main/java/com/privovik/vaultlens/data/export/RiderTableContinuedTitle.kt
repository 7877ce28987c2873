/*
 * Draws the heading used when the rider table carries on from an earlier page.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles

internal class RiderTableContinuedTitle(
    private val contY: Float,
    private val styles: PdfStyles
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        // contY acts as the heading's top: the baseline sits 13 below it at the left margin.
        canvas.drawText("HIGH-VALUE & SCHEDULED RIDER SUMMARY (CONTINUED)", 36f, contY + 13f, styles.sectionHeading)
    }
}
