/*
 * Draws a placeholder box with one fixed muted message, for use when the rider table has no rows
 * to show.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import android.graphics.RectF
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfPalette
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles

internal class RiderEmptyNotice(
    private val emptyTop: Float,
    private val emptyH: Float,
    private val palette: PdfPalette,
    private val styles: PdfStyles
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        val emptyRect = RectF(36f, emptyTop, 612f - 36f, emptyTop + emptyH)
        // The rectangle uses the border paint and spans the content width between the 36 margins;
        // text sits 10 in and 18 below its top.
        canvas.drawRect(emptyRect, palette.borderStroke)
        canvas.drawText(
            "No high-value or scheduled rider items matched this export scope.",
            36f + 10f,
            emptyTop + 18f,
            styles.mutedText
        )
    }
}
