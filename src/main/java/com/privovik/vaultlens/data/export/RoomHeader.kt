/*
 * Draws a room's group header: a bordered rounded band with the room title on the left and a
 * right-aligned subtotal line. The counts and totals are computed by the caller and passed in, and
 * the header only formats them.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import android.graphics.RectF
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfPalette
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemWithMedia

internal class RoomHeader(
    private val rTop: Float,
    private val roomHeaderHeight: Float,
    private val palette: PdfPalette,
    private val exporter: PdfClaimExporter,
    private val roomTitle: String,
    private val titleSuffix: String,
    private val styles: PdfStyles,
    private val sortedRoomItems: List<ItemWithMedia>,
    private val roomQty: Int,
    private val roomPurchase: Double,
    private val currency: String,
    private val roomReplacement: Double
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        val roomHeaderRect = RectF(36f, rTop, 612f - 36f, rTop + roomHeaderHeight)
        // Fill first, then the navy border over the same shape, so the outline is not hidden.
        canvas.drawRoundRect(roomHeaderRect, 6f, 6f, palette.roomHeaderFill)
        canvas.drawRoundRect(roomHeaderRect, 6f, 6f, palette.navyBorder)
        // Title and suffix are joined before ellipsizing to 270, so a long title may cut off the
        // suffix entirely.
        canvas.drawText(
            exporter.ellipsizeText("$roomTitle$titleSuffix", styles.roomHeaderText, 270f),
            36f + 12f,
            rTop + 22f,
            styles.roomHeaderText
        )
        // The item count is the list size while qty is passed separately: 3 items totalling
        // quantity 5 read "3 items (qty 5)" followed by the two currency totals.
        val subtotalLabel = buildString {
            append("${sortedRoomItems.size} items (qty $roomQty)")
            append("  |  Purch: ${Formatters.formatCurrency(roomPurchase, currency)}")
            append("  |  Repl: ${Formatters.formatCurrency(roomReplacement, currency)}")
        }
        val subtotalW = styles.roomSubtotalText.measureText(subtotalLabel)
        // The subtotal is not clipped; it is right-aligned to end at 564 on the title's baseline.
        canvas.drawText(subtotalLabel, 612f - 36f - 12f - subtotalW, rTop + 22f, styles.roomSubtotalText)
    }
}
