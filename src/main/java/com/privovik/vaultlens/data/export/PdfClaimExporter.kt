/*
 * Builds the claim PDF on the IO dispatcher. export makes one palette and one style set, shares
 * them with every drawing step, and moves down the pages through a PageCursor. Each step takes the
 * current top y and returns a function that draws on the page canvas. The cursor then advances y
 * by the height the caller passes, so that height also holds the gap after the block. Before each
 * table row, fits decides whether a new page and a continued title or room header come first. The
 * last page is finished and the document is written to the cache, and the document is closed even
 * when a step throws.
 */
package com.privovik.vaultlens.data.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.ExportScope
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemWithMedia
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the insurer claim packet as a US Letter PDF (612 x 792 points, 36-point margins): header
 * banner, scope band, KPI cards, the high-value and scheduled rider summary, then one section per
 * room. Each section is one of the drawing steps in this package, run on the current page's canvas.
 */
class PdfClaimExporter(private val context: Context) {

    /**
     * Fill and stroke paints. One instance is made per export and shared by all steps.
     */
    class PdfPalette(
        val zebraRowFill: Paint = fillPaint(0xFFF3F5F9),
        val hairlineStroke: Paint = strokePaint(0xFFDDE2EA, 0.5f),
        val navyFill: Paint = fillPaint(NAVY),
        val softSurfaceFill: Paint = fillPaint(0xFFF7F8FB),
        val borderStroke: Paint = strokePaint(0xFFC9D0DC, 1f),
        val roomHeaderFill: Paint = fillPaint(0xFFE8EDF6),
        val navyBorder: Paint = strokePaint(NAVY, 1f),
    )

    /**
     * Text paints. Sizes are in PDF points and bold comes from the default bold typeface.
     */
    class PdfStyles(
        val tableCellText: Paint = textPaint(0xFF1C2333, 9f),
        val tableCellMuted: Paint = textPaint(0xFF5B6475, 9f),
        val amberText: Paint = textPaint(0xFFB26A00, 9f, bold = true),
        val tableCellBold: Paint = textPaint(0xFF1C2333, 9f, bold = true),
        val titleBannerText: Paint = textPaint(0xFFFFFFFF, 20f, bold = true),
        val subtitleBannerText: Paint = textPaint(0xFFC7D2E8, 10f),
        val bannerMetaText: Paint = textPaint(0xFFE3E9F5, 9f),
        val bodyBold: Paint = textPaint(0xFF1C2333, 10f, bold = true),
        val mutedText: Paint = textPaint(0xFF5B6475, 9f),
        val sectionHeading: Paint = textPaint(NAVY, 12f, bold = true),
        val roomHeaderText: Paint = textPaint(NAVY, 11f, bold = true),
        val roomSubtotalText: Paint = textPaint(0xFF3A4457, 9f),
    )

    /**
     * One KPI card. drawKpiCard upper-cases the label, and each of the three lines is cut to fit
     * the card.
     */
    class KpiCardData(
        val label: String,
        val value: String,
        val caption: String,
    )

    /**
     * Returns the written PDF file. Items are drawn in the order and grouping this method picks,
     * not in the caller's order.
     */
    suspend fun export(
        scope: ExportScope,
        defaultCurrency: String,
        items: List<ItemWithMedia>,
        highValueThreshold: Double,
    ): File = withContext(Dispatchers.IO) {
        val currency = CurrencyConfig.normalizeCode(defaultCurrency)
        val palette = PdfPalette()
        val styles = PdfStyles()
        // Taken once, so the header and the file name show the same moment.
        val generatedAtMillis = System.currentTimeMillis()
        val document = PdfDocument()
        try {
            val pages = PageCursor(document)
            // A page must be open before the first draw, because draw requires one.
            pages.newPage()
            // The header step advances y by 76, from 36 to 112, and the meta band adds 42 more,
            // reaching 154.
            pages.draw(HEADER_HEIGHT + 12f) { HeaderBanner(it, HEADER_HEIGHT, palette, styles, generatedAtMillis, currency) }
            pages.draw(META_HEIGHT + 14f) {
                MetaBand(it, META_HEIGHT, palette, scopeLabel(scope, items), styles, highValueThreshold, currency)
            }

            // Rider rows: flagged items and anything at or above the threshold, highest value first.
            val riderItems = items
                .filter { it.item.isHighValue || it.item.isScheduledRider || it.item.totalReplacementValue >= highValueThreshold }
                .sortedWith(ReplacementValueDescending)
            val mediaDir = MediaDirectory(context)()
            // Counts only items whose primary photo resolves to an existing regular file. Items
            // with no primary photo or a missing file are left out.
            val photoCount = items.count { target ->
                target.primaryPhoto?.let { resolveMediaFile(mediaDir, it.filePath).isFile } == true
            }
            // Each quantity counts as at least 1, so quantities 0 and 2 give Qty 3.
            val row1Cards = listOf(
                KpiCardData("Items", "${items.size}", "Qty ${items.sumOf { it.item.quantity.coerceAtLeast(1) }} | $photoCount with photos"),
                KpiCardData("Purchase Value", Formatters.formatCurrency(items.sumOf { it.item.totalPurchaseValue }, currency), "Recorded purchase prices"),
                KpiCardData("Replacement Value", Formatters.formatCurrency(items.sumOf { it.item.totalReplacementValue }, currency), "Estimated cost to replace"),
            )
            val row2Cards = listOf(
                KpiCardData("High-Value & Rider Items", "${riderItems.size}", "${riderItems.count { it.item.isScheduledRider }} scheduled on a rider"),
                KpiCardData(
                    "High-Value Replacement Exposure",
                    Formatters.formatCurrency(riderItems.sumOf { it.item.totalReplacementValue }, currency),
                    "Threshold ${Formatters.formatCurrency(highValueThreshold, currency)}",
                ),
            )
            // Content width is 612 − 72 = 540. Three cards get (540 − 20) / 3 ≈ 173.3 points each
            // and two cards get (540 − 10) / 2 = 265.
            val col3Width = (CONTENT_WIDTH - 2 * KPI_GAP) / 3
            val col2Width = (CONTENT_WIDTH - KPI_GAP) / 2
            pages.draw(KPI_HEIGHT + KPI_GAP) { KpiRowOne(row1Cards, col3Width, KPI_GAP, this@PdfClaimExporter, it, KPI_HEIGHT, palette, styles) }
            pages.draw(KPI_HEIGHT + 18f) { KpiRowTwo(row2Cards, col2Width, KPI_GAP, this@PdfClaimExporter, it, KPI_HEIGHT, palette, styles) }

            pages.draw(TITLE_HEIGHT) { RiderTableTitle(it, styles) }
            // The title is always drawn, and the empty notice only when no item qualifies.
            if (riderItems.isEmpty()) {
                pages.draw(EMPTY_HEIGHT) { RiderEmptyNotice(it, EMPTY_HEIGHT, palette, styles) }
            }
            // A row that would cross the bottom margin moves to a fresh page, which starts with
            // the continued title.
            riderItems.forEachIndexed { rowIdx, target ->
                if (!pages.fits(ROW_HEIGHT)) {
                    pages.newPage()
                    pages.draw(TITLE_HEIGHT) { RiderTableContinuedTitle(it, styles) }
                }
                // Rider rows show the full location path, while room rows show only the part below
                // the room.
                pages.draw(ROW_HEIGHT) { claimRow(it, rowIdx, target, palette, styles, currency, target.locationPath) }
            }
            // skip draws nothing. If it pushes y past the usable area, the next fits check starts
            // a new page.
            pages.skip(18f)

            // One section per room: the first two breadcrumb levels (property and room), so
            // shelves and containers are listed under their room.
            items.groupBy { roomOf(it.locationPath) }
                .toSortedMap(String.CASE_INSENSITIVE_ORDER)
                .forEach { (roomTitle, roomItems) ->
                    val sortedRoomItems = roomItems.sortedWith(compareBy<ItemWithMedia>(RoomItemLocationKey, RoomItemNameKey))
                    val roomQty = roomItems.sumOf { it.item.quantity.coerceAtLeast(1) }
                    val roomPurchase = roomItems.sumOf { it.item.totalPurchaseValue }
                    val roomReplacement = roomItems.sumOf { it.item.totalReplacementValue }
                    // Draws the room header at the current y. It is reused with " (continued)"
                    // after each page break inside the room.
                    val roomHeader = { titleSuffix: String ->
                        pages.draw(ROOM_HEADER_HEIGHT + 4f) {
                            RoomHeader(
                                it, ROOM_HEADER_HEIGHT, palette, this@PdfClaimExporter, roomTitle, titleSuffix, styles,
                                sortedRoomItems, roomQty, roomPurchase, currency, roomReplacement,
                            )
                        }
                    }
                    // Needs 32 + 4 + 22 = 58 points, so a header is never left at a page bottom
                    // without its first row.
                    if (!pages.fits(ROOM_HEADER_HEIGHT + 4f + ROW_HEIGHT)) pages.newPage()
                    roomHeader("")
                    sortedRoomItems.forEachIndexed { rowIdx, target ->
                        if (!pages.fits(ROW_HEIGHT)) {
                            pages.newPage()
                            roomHeader(" (continued)")
                        }
                        // "Home › Kitchen › Shelf 2" becomes "Shelf 2". An item placed directly in
                        // the room gives "", which claimRow shows as an em dash.
                        val subLocation = target.locationPath.removePrefix(roomTitle).removePrefix(PATH_SEPARATOR)
                        pages.draw(ROW_HEIGHT) { claimRow(it, rowIdx, target, palette, styles, currency, subLocation) }
                    }
                    pages.skip(14f)
                }
            // Closes the last open page. PdfDocument.writeTo needs every page finished first.
            pages.finish()

            // Local time in the pattern yyyyMMdd_HHmmss.
            val timestamp = FILE_TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(generatedAtMillis).atZone(ZoneId.systemDefault()))
            val exportsDir = File(context.cacheDir, "exports").also { it.mkdirs() }
            val outFile = File(exportsDir, "VaultLens_Claim_Report_$timestamp.pdf")
            outFile.outputStream().use { document.writeTo(it) }
            outFile
        } finally {
            document.close()
        }
    }

    /** Cuts [text] and appends an ellipsis so it measures at most [maxWidth] in [paint]. */
    fun ellipsizeText(text: String, paint: Paint, maxWidth: Float): String {
        // Returns the text unchanged when it already fits. Otherwise it drops one character at a
        // time from the end until the prefix plus the ellipsis fits, and at worst returns the
        // ellipsis alone.
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        while (end > 0 && paint.measureText(text, 0, end) + paint.measureText(ELLIPSIS) > maxWidth) end--
        return text.substring(0, end).trimEnd() + ELLIPSIS
    }

    /**
     * With emphasize, the card uses the navy fill and border with banner text paints. Otherwise it
     * uses the soft surface and muted paints.
     */
    fun drawKpiCard(
        canvas: Canvas,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        card: KpiCardData,
        palette: PdfPalette,
        styles: PdfStyles,
        emphasize: Boolean = false,
    ) {
        val rect = RectF(left, top, left + width, top + height)
        // The fill goes first so the border stroke is drawn on top of it.
        canvas.drawRoundRect(rect, 6f, 6f, if (emphasize) palette.navyFill else palette.softSurfaceFill)
        canvas.drawRoundRect(rect, 6f, 6f, if (emphasize) palette.navyBorder else palette.borderStroke)
        val labelPaint = if (emphasize) styles.bannerMetaText else styles.mutedText
        val valuePaint = if (emphasize) styles.titleBannerText else styles.sectionHeading
        val captionPaint = if (emphasize) styles.subtitleBannerText else styles.mutedText
        // Text starts 10 points in and is cut to width − 20, keeping 10 points clear on each side.
        // The caption sits 9 points above the card bottom.
        canvas.drawText(ellipsizeText(card.label.uppercase(Locale.US), labelPaint, width - 20f), left + 10f, top + 15f, labelPaint)
        canvas.drawText(ellipsizeText(card.value, valuePaint, width - 20f), left + 10f, top + 35f, valuePaint)
        canvas.drawText(ellipsizeText(card.caption, captionPaint, width - 20f), left + 10f, top + height - 9f, captionPaint)
    }

    /**
     * Builds the row's strings and returns the row drawer. Name "TV", brand "Acme" and model "X1"
     * give "TV — Acme X1", and with both brand and model blank the name stands alone.
     */
    private fun claimRow(
        rTop: Float,
        rowIdx: Int,
        target: ItemWithMedia,
        palette: PdfPalette,
        styles: PdfStyles,
        currency: String,
        locationStr: String,
    ): (Canvas) -> Unit {
        val item = target.item
        val nameDesc = listOf(item.brand, item.modelNumber).filter { it.isNotBlank() }.joinToString(" ")
            .let { if (it.isEmpty()) item.name else "${item.name} \u2014 $it" }
        // A rider tag wins over high-value. Items with neither tag show their condition's display
        // name.
        val tagStr = when {
            item.isScheduledRider -> "RIDER"
            item.isHighValue -> "HIGH-VALUE"
            else -> item.condition.displayName
        }
        return ClaimTableRow(
            rTop, ROW_HEIGHT, rowIdx, palette, this, nameDesc, styles, locationStr.ifBlank { "\u2014" },
            item.serialNumber.ifBlank { "\u2014" }, tagStr, item, Formatters.formatCurrency(item.totalReplacementValue, currency),
        )
    }

    /**
     * A specific-room export names the room only when every item resolves to one and the same
     * room. With zero or several rooms the plain label stays.
     */
    private fun scopeLabel(scope: ExportScope, items: List<ItemWithMedia>): String = when (scope) {
        is ExportScope.EntireHome -> "Entire Home"
        is ExportScope.HighValueOnly -> "High-Value Only"
        is ExportScope.SpecificRoom ->
            "Specific Room" + (items.map { roomOf(it.locationPath) }.distinct().singleOrNull()?.let { ": $it" } ?: "")
    }

    /**
     * Keeps the first two segments, so "Home › Kitchen › Shelf" gives "Home › Kitchen". A
     * one-segment path stays whole.
     */
    private fun roomOf(locationPath: String): String =
        locationPath.split(PATH_SEPARATOR).take(2).joinToString(PATH_SEPARATOR)

    /**
     * Absolute paths are used as they are, and relative ones are resolved under the media
     * directory.
     */
    private fun resolveMediaFile(mediaDir: File, path: String): File =
        File(path).takeIf { it.isAbsolute } ?: File(mediaDir, path)

    /** The page being drawn and the next free y on it; [draw] advances y by the step's height. */
    private class PageCursor(private val document: PdfDocument) {
        // Null before the first newPage and after finish. A draw in either state throws
        // IllegalStateException.
        private var page: PdfDocument.Page? = null
        private var pageNumber = 0
        private var y = 0f

        // Finishes the previous page first, because PdfDocument allows only one open page at a
        // time. Page numbers start at 1.
        fun newPage() {
            finish()
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            y = MARGIN
        }

        // The usable bottom is 792 − 36 = 756. At y = 740, a 22-point row fits only if 762 ≤ 756,
        // which fails.
        fun fits(height: Float): Boolean = y + height <= PAGE_HEIGHT - MARGIN

        // The step gets the top y before it advances. y grows by height whatever the step actually
        // drew.
        fun draw(height: Float, step: (Float) -> (Canvas) -> Unit) {
            step(y)(checkNotNull(page).canvas)
            y += height
        }

        fun skip(height: Float) {
            y += height
        }

        // Safe to call twice, because a null page is skipped.
        fun finish() {
            page?.let(document::finishPage)
            page = null
        }
    }

    companion object {
        /**
         * These are ints because PageInfo.Builder takes integer point sizes.
         */
        private const val PAGE_WIDTH = 612
        private const val PAGE_HEIGHT = 792
        private const val MARGIN = 36f
        private const val CONTENT_WIDTH = PAGE_WIDTH - 2 * MARGIN
        private const val HEADER_HEIGHT = 64f
        private const val META_HEIGHT = 28f
        private const val KPI_HEIGHT = 56f
        private const val KPI_GAP = 10f
        private const val TITLE_HEIGHT = 20f
        private const val EMPTY_HEIGHT = 28f
        private const val ROW_HEIGHT = 22f
        private const val ROOM_HEADER_HEIGHT = 32f
        /**
         * roomOf and the sub-location strip both split and rejoin on this exact string, spaces
         * included.
         */
        private const val PATH_SEPARATOR = " \u203A "
        private const val ELLIPSIS = "\u2026"
        private const val NAVY = 0xFF1F2A44
        private val FILE_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US)

        private fun fillPaint(argb: Long) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // toInt keeps the low 32 bits, so 0xFF1F2A44 becomes the ARGB int with full alpha that
            // Paint.color takes.
            color = argb.toInt()
            style = Paint.Style.FILL
        }

        private fun strokePaint(argb: Long, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = argb.toInt()
            style = Paint.Style.STROKE
            strokeWidth = width
        }

        private fun textPaint(argb: Long, size: Float, bold: Boolean = false) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = argb.toInt()
            textSize = size
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }
}
