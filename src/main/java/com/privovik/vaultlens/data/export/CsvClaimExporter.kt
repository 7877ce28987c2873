/*
 * Writes inventory items as a CSV claim file in an "exports" folder under the app cache, using the
 * IO dispatcher. The companion builds the whole text in memory: a UTF-8 byte order mark, the
 * header row, then one row per item, each line ending in CRLF and each field passed through
 * escapeCsvField. A non-blank currency argument overrides every item's own currency and also sets
 * the decimal places for both prices. The instance methods only delegate to the companion, so CSV
 * text can be built without a Context.
 */
package com.privovik.vaultlens.data.export

import android.content.Context
import com.privovik.vaultlens.domain.model.CurrencyConfig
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
 * Formats a home inventory as a CSV insurance claim document.
 */
class CsvClaimExporter(private val context: Context) {

    /**
     * @param currency Currency code for all rows; blank uses each item's own currency
     * @param items Items to export
     * @return The written CSV [File]
     */
    suspend fun export(
        currency: String,
        items: List<ItemWithMedia>,
    ): File = withContext(Dispatchers.IO) {
        // Second-resolution timestamp in the device zone, giving names like
        // VaultLens_Inventory_yyyyMMdd_HHmmss.csv.
        val timestamp = FILE_TIMESTAMP_FORMAT.format(Instant.now().atZone(ZoneId.systemDefault()))
        // mkdirs creates the folder on the first export; its result is ignored, so an existing
        // folder is simply reused.
        val exportsDir = File(context.cacheDir, "exports").also { it.mkdirs() }
        val outFile = File(exportsDir, "VaultLens_Inventory_$timestamp.csv")

        val csvContent = buildCsvString(currency, items)
        // writeText replaces any earlier content of a file with the same name.
        outFile.writeText(csvContent, Charsets.UTF_8)

        outFile
    }

    // ─── CSV builder ─────────────────────────────────────────────────────────

    fun buildCsvString(currency: String, items: List<ItemWithMedia>): String =
        Companion.buildCsvString(currency, items)

    companion object {
        // Column order must stay in step with the row list built in buildCsvString; both have 21
        // entries.
        val HEADERS = listOf(
            "Item ID", "Location Path", "Name", "Category", "Brand",
            "Model Number", "Serial Number", "Quantity", "Condition", "Purchase Price", "Purchase Date",
            "Replacement Cost", "Currency", "Price Source URL", "Price Updated At", "Is High Value",
            "Is Scheduled Rider", "Warranty Expiry", "Warranty Status", "Confidence Score", "Notes",
        )

        // Lets spreadsheet programs detect UTF-8, so non-ASCII names and notes display correctly.
        private const val UTF8_BOM = "\uFEFF"
        // RFC 4180 record separator, used after the header and after every data row.
        private const val CRLF = "\r\n"
        private val ISO_DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE
        private val ISO_DATETIME_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        private val FILE_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US)

        fun buildCsvString(currency: String, items: List<ItemWithMedia>): String {
            val sb = StringBuilder()

            // UTF-8 BOM
            sb.append(UTF8_BOM)

            // Header row
            sb.append(HEADERS.joinToString(",") { escapeCsvField(it) })
            sb.append(CRLF)

            // Data rows
            val zone = ZoneId.systemDefault()
            items.forEach { target ->
                val item = target.item
                // A non-blank override wins; otherwise the item's own code is used. For example, a
                // blank currency with an item stored in "eur" yields normalizeCode("eur").
                val normalizedCurrency = currency
                    .takeIf { it.isNotBlank() }
                    ?.let(CurrencyConfig::normalizeCode)
                    ?: CurrencyConfig.normalizeCode(item.currency)
                // The config's fractionDigits sets the decimal places for both the purchase price
                // and the replacement cost in this row.
                val currencyConfig = CurrencyConfig.fromCode(normalizedCurrency)
                val row = listOf(
                    item.id.toString(),
                    target.locationPath,
                    item.name,
                    item.category,
                    item.brand,
                    item.modelNumber,
                    item.serialNumber,
                    item.quantity.coerceAtLeast(1).toString(),
                    item.condition.displayName,
                    formatDecimal(item.purchasePrice, currencyConfig.fractionDigits),
                    formatEpochDate(item.purchaseDateMillis, zone),
                    formatDecimal(item.replacementValue, currencyConfig.fractionDigits),
                    normalizedCurrency,
                    item.priceSourceUrl ?: "",
                    formatEpochTimestamp(item.priceUpdatedAt, zone),
                    item.isHighValue.toString(),
                    item.isScheduledRider.toString(),
                    formatEpochDate(item.warrantyExpiresAt, zone),
                    Formatters.computeWarrantyStatus(item.warrantyExpiresAt).displayName,
                    item.aiConfidence?.let { "%.2f".format(Locale.US, it) } ?: "",
                    item.notes,
                )
                sb.append(row.joinToString(",") { escapeCsvField(it) })
                sb.append(CRLF)
            }

            return sb.toString()
        }

        // Returns an empty field for null, NaN or infinite values. Locale.US keeps a dot as the
        // decimal separator, so 12.5 with 2 digits becomes "12.50" and with 0 digits becomes "13".
        private fun formatDecimal(value: Double?, fractionDigits: Int): String {
            if (value == null || value.isNaN() || value.isInfinite()) return ""
            return "%.${fractionDigits}f".format(Locale.US, value)
        }

        private fun formatEpochDate(epochMillis: Long?, zone: ZoneId): String {
            // A value of zero or below counts as unset and gives an empty field; any other value
            // becomes a yyyy-MM-dd date in the given zone.
            if (epochMillis == null || epochMillis <= 0L) return ""
            return Instant.ofEpochMilli(epochMillis)
                .atZone(zone)
                .toLocalDate()
                .format(ISO_DATE_FORMAT)
        }

        // Same unset rule as formatEpochDate, but the time and zone offset are kept, as in
        // 2…T10:15:30+02:00 form.
        private fun formatEpochTimestamp(epochMillis: Long?, zone: ZoneId): String {
            if (epochMillis == null || epochMillis <= 0L) return ""
            return Instant.ofEpochMilli(epochMillis)
                .atZone(zone)
                .format(ISO_DATETIME_FORMAT)
        }

        /** Escape a field value according to RFC 4180; null becomes an empty field. */
        fun escapeCsvField(value: String?): String {
            if (value == null) return ""
            // Only a comma, double quote, CR or LF forces quoting; leading or trailing spaces pass
            // through unquoted.
            val needsQuoting = value.any { it == ',' || it == '"' || it == '\r' || it == '\n' }
            return if (needsQuoting) {
                "\"" + value.replace("\"", "\"\"") + "\""
            } else {
                value
            }
        }
    }

    /** Escape a field value according to RFC 4180; null becomes an empty field. */
    fun escapeCsvField(value: String?): String = Companion.escapeCsvField(value)
}
