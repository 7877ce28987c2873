/*
 * Lays out the second row of KPI cards, positioned like the first row but with column width
 * col2Width and top kpiTop2. Drawing itself is done by the exporter's drawKpiCard.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import com.privovik.vaultlens.data.export.PdfClaimExporter.KpiCardData
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfPalette
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles

internal class KpiRowTwo(
    private val row2Cards: List<KpiCardData>,
    private val col2Width: Float,
    private val gap: Float,
    private val exporter: PdfClaimExporter,
    private val kpiTop2: Float,
    private val kpiCardHeight: Float,
    private val palette: PdfPalette,
    private val styles: PdfStyles
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        // Left edge is 36 + idx * (col2Width + gap), e.g. 36 and 311 for width 265 and gap 10.
        row2Cards.forEachIndexed { idx, card ->
            val left = 36f + idx * (col2Width + gap)
            // Only the card at index 1 is drawn with emphasize set; any other index, including a
            // third card, is drawn plainly.
            exporter.drawKpiCard(
                canvas = canvas,
                left = left,
                top = kpiTop2,
                width = col2Width,
                height = kpiCardHeight,
                card = card,
                palette = palette,
                styles = styles,
                emphasize = idx == 1
            )
        }
    }
}
