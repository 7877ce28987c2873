/*
 * Draws a bordered band below the header showing the export scope on the left and the high-value
 * threshold, formatted in the given currency, right-aligned on the same baseline.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import android.graphics.RectF
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfPalette
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles
import com.privovik.vaultlens.domain.model.Formatters

internal class MetaBand(
    private val metaTop: Float,
    private val metaHeight: Float,
    private val palette: PdfPalette,
    private val scopeLabel: String,
    private val styles: PdfStyles,
    private val highValueThreshold: Double,
    private val currency: String
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        val metaRect = RectF(36f, metaTop, 612f - 36f, metaTop + metaHeight)
        // The fill is painted before the border with the same rect and radius, so the stroke stays
        // visible on top of it.
        canvas.drawRoundRect(metaRect, 6f, 6f, palette.softSurfaceFill)
        canvas.drawRoundRect(metaRect, 6f, 6f, palette.borderStroke)
        canvas.drawText("Scope: $scopeLabel", 36f + 12f, metaTop + 18f, styles.bodyBold)
        // The label is measured and drawn at 564 minus its width, ending 12 inside the band's
        // right edge; a 150-wide label starts at 414.
        val highValLabel = "High-Value Threshold: ${Formatters.formatCurrency(highValueThreshold, currency)}"
        val highValW = styles.mutedText.measureText(highValLabel)
        canvas.drawText(highValLabel, 612f - 36f - 12f - highValW, metaTop + 18f, styles.mutedText)
    }
}
