/*
 * Lays out the first row of KPI cards side by side, delegating each card's drawing to the
 * exporter's drawKpiCard with the shared palette, styles, top and height. Card width and gap come
 * from the caller.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import com.privovik.vaultlens.data.export.PdfClaimExporter.KpiCardData
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfPalette
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles

internal class KpiRowOne(
    private val row1Cards: List<KpiCardData>,
    private val col3Width: Float,
    private val gap: Float,
    private val exporter: PdfClaimExporter,
    private val kpiTop1: Float,
    private val kpiCardHeight: Float,
    private val palette: PdfPalette,
    private val styles: PdfStyles
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        // Cards are placed left to right with no wrapping; with col3Width 170 and gap 10 they
        // start at 36, 216 and 396, so the list length decides how far the row extends.
        row1Cards.forEachIndexed { idx, card ->
            val left = 36f + idx * (col3Width + gap)
            exporter.drawKpiCard(
                canvas = canvas,
                left = left,
                top = kpiTop1,
                width = col3Width,
                height = kpiCardHeight,
                card = card,
                palette = palette,
                styles = styles
            )
        }
    }
}
