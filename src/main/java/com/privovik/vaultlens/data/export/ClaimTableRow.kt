/*
 * Draws one table row onto a Canvas when invoked as a (Canvas) -> Unit, from a top offset, height,
 * zero-based index and preformatted cell strings supplied by the caller. It lays down an optional
 * zebra fill, a bottom hairline, four left-aligned text columns and a right-aligned value, in that
 * order, so later strokes and text sit above the fill.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import android.graphics.RectF
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfPalette
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles
import com.privovik.vaultlens.data.local.ItemEntity

internal class ClaimTableRow(
    private val rTop: Float,
    private val rowHeight: Float,
    private val rowIdx: Int,
    private val palette: PdfPalette,
    private val exporter: PdfClaimExporter,
    private val nameDesc: String,
    private val styles: PdfStyles,
    private val locationStr: String,
    private val serialStr: String,
    private val tagStr: String,
    private val item: ItemEntity,
    private val valStr: String
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        val rowRect = RectF(36f, rTop, 612f - 36f, rTop + rowHeight)
        // Only odd indices are shaded, so with zero-based rows the second, fourth and later
        // alternate rows get the fill; a negative odd index yields -1 and stays unshaded.
        if (rowIdx % 2 == 1) {
            canvas.drawRect(rowRect, palette.zebraRowFill)
        }
        canvas.drawLine(36f, rTop + rowHeight, 612f - 36f, rTop + rowHeight, palette.hairlineStroke)
        // Every cell baseline is rTop + 16. The name is clipped to 190 wide starting at x 44.
        canvas.drawText(
            exporter.ellipsizeText(nameDesc, styles.tableCellText, 190f),
            36f + 8f,
            rTop + 16f,
            styles.tableCellText
        )
        // Location spans 240 to 366 and serial spans 372 to 446, each clipped by ellipsizeText to
        // its width.
        canvas.drawText(
            exporter.ellipsizeText(locationStr, styles.tableCellMuted, 126f),
            196f + 44f,
            rTop + 16f,
            styles.tableCellMuted
        )
        canvas.drawText(
            exporter.ellipsizeText(serialStr, styles.tableCellMuted, 74f),
            328f + 44f,
            rTop + 16f,
            styles.tableCellMuted
        )
        // The tag starts at 452 and is not ellipsized; its paint switches to amber only for
        // scheduled-rider items.
        canvas.drawText(
            tagStr,
            408f + 44f,
            rTop + 16f,
            if (item.isScheduledRider) styles.amberText else styles.tableCellMuted
        )
        // The value is right-aligned to 568 (576 edge minus 8 padding): a value measuring 40 wide
        // starts at 528.
        val valW = styles.tableCellBold.measureText(valStr)
        canvas.drawText(valStr, 612f - 36f - 8f - valW, rTop + 16f, styles.tableCellBold)
    }
}
