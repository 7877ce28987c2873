/*
 * Paints the top banner: a navy rounded rectangle across the 36-margin content width, with the
 * product name and a subtitle on the left and two right-aligned metadata lines on the right. The
 * right-hand lines share baselines 28 and 48 with the left-hand ones.
 */
package com.privovik.vaultlens.data.export

import android.graphics.Canvas
import android.graphics.RectF
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfPalette
import com.privovik.vaultlens.data.export.PdfClaimExporter.PdfStyles
import com.privovik.vaultlens.domain.model.Formatters

internal class HeaderBanner(
    private val headerTop: Float,
    private val headerHeight: Float,
    private val palette: PdfPalette,
    private val styles: PdfStyles,
    private val generatedAtMillis: Long,
    private val currency: String
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        val headerRect = RectF(36f, headerTop, 612f - 36f, headerTop + headerHeight)
        canvas.drawRoundRect(headerRect, 8f, 8f, palette.navyFill)
        canvas.drawText("VaultLens", 36f + 16f, headerTop + 28f, styles.titleBannerText)
        canvas.drawText("HOME INSURANCE INVENTORY & CLAIM PACKET", 36f + 16f, headerTop + 48f, styles.subtitleBannerText)
        // Each right-hand string is measured first and drawn at 556 minus its width, so it ends 16
        // inside the banner; a 120-wide date starts at 436.
        val rightDateRaw = Formatters.formatDateTime(generatedAtMillis)
        val rightDateWidth = styles.bannerMetaText.measureText(rightDateRaw)
        canvas.drawText(rightDateRaw, 612f - 36f - 16f - rightDateWidth, headerTop + 28f, styles.bannerMetaText)
        val rightCurr = "Currency: $currency"
        val rightCurrWidth = styles.bannerMetaText.measureText(rightCurr)
        canvas.drawText(rightCurr, 612f - 36f - 16f - rightCurrWidth, headerTop + 48f, styles.bannerMetaText)
    }
}
