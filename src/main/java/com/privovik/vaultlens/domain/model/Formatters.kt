/*
 * Turns amounts, epoch-millisecond timestamps, ISO date strings, durations, byte counts and
 * warranty expiry times into display text with fixed US-locale patterns, so the output does not
 * change with the device locale. Each formatter returns a caller-supplied fallback for null or
 * invalid input instead of throwing, and the parse helper returns null. The warranty helpers build
 * on each other: formatWarrantyLabel gets a status from computeWarrantyStatus, then uses
 * formatDate or computeWarrantyDaysRemaining to build its text. isAiConfigError is a separate
 * keyword match over error messages.
 */
package com.privovik.vaultlens.domain.model

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/** Locale-stable formatting helpers for the UI. */
object Formatters {
    /**
     * DateTimeFormatter is immutable, so one shared instance serves every call, and Locale.US
     * keeps month abbreviations in English.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy, h:mm a", Locale.US)

    /**
     * The currency's fractionDigits sets both the minimum and the maximum digits, so, for example,
     * -1234.5 with two digits gives "-", the symbol, then "1,234.50"; includeCode adds a space and
     * the code.
     */
    fun formatCurrency(
        amount: Double?,
        currencyCode: String = "CAD",
        includeCode: Boolean = false,
        fallback: String = "\u2014",
    ): String {
        // NaN and infinite values also go to the fallback, so only finite amounts reach the number
        // formatter.
        if (amount == null || amount.isNaN() || amount.isInfinite()) return fallback
        val currency = CurrencyConfig.fromCode(currencyCode)
        // A new NumberFormat is built on each call because it is mutable and set up differently
        // for each currency.
        val formatter = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = currency.fractionDigits
            maximumFractionDigits = currency.fractionDigits
            isGroupingUsed = true
        }
        // The sign is taken apart from the digits and the absolute value is formatted, so the
        // minus comes before the currency symbol.
        val sign = if (amount < 0) "-" else ""
        val absolute = abs(amount)
        val base = "$sign${currency.symbol}${formatter.format(absolute)}"
        return if (includeCode) "$base ${currency.code}" else base
    }

    /** Compact summary: millions as "%.2fM", ten thousand and up as "%.1fK", smaller amounts in full. */
    fun formatCurrencyCompact(
        amount: Double?,
        currencyCode: String = "CAD",
        fallback: String = "\u2014",
    ): String {
        if (amount == null || amount.isNaN() || amount.isInfinite()) return fallback
        val currency = CurrencyConfig.fromCode(currencyCode)
        val absolute = abs(amount)
        val sign = if (amount < 0) "-" else ""
        // Worked cases: 2,500,000 gives the symbol and "2.50M", 12,345 gives "12.3K", and 9,999
        // falls through to the full formatCurrency output.
        return when {
            absolute >= 1_000_000 -> "$sign${currency.symbol}${String.format(Locale.US, "%.2fM", absolute / 1_000_000.0)}"
            absolute >= 10_000 -> "$sign${currency.symbol}${String.format(Locale.US, "%.1fK", absolute / 1_000.0)}"
            else -> formatCurrency(amount, currencyCode, includeCode = false, fallback = fallback)
        }
    }

    fun formatDate(
        epochMillis: Long?,
        zoneId: ZoneId = ZoneId.systemDefault(),
        fallback: String = "\u2014",
    ): String {
        // Zero and negative millis count as no date, so the epoch instant itself and earlier times
        // show the fallback.
        if (epochMillis == null || epochMillis <= 0L) return fallback
        return Instant.ofEpochMilli(epochMillis)
            .atZone(zoneId)
            .toLocalDate()
            .format(dateFormatter)
    }

    /**
     * Same rules as formatDate, but adds the clock time in 12-hour form with AM/PM.
     */
    fun formatDateTime(
        epochMillis: Long?,
        zoneId: ZoneId = ZoneId.systemDefault(),
        fallback: String = "\u2014",
    ): String {
        if (epochMillis == null || epochMillis <= 0L) return fallback
        return Instant.ofEpochMilli(epochMillis)
            .atZone(zoneId)
            .toLocalDateTime()
            .format(dateTimeFormatter)
    }

    fun formatIsoDate(isoDate: String?, fallback: String = "\u2014"): String {
        val trimmed = isoDate?.trim().orEmpty()
        if (trimmed.isEmpty()) return fallback
        // LocalDate.parse accepts only the yyyy-MM-dd form; any other text is shown trimmed as
        // given, not as the fallback.
        return runCatching {
            LocalDate.parse(trimmed).format(dateFormatter)
        }.getOrElse { trimmed }
    }

    /**
     * Converts a date to the millis of midnight at the start of that day in zoneId; blank or
     * unparseable input gives null.
     */
    fun parseIsoDateMillis(isoDate: String?, zoneId: ZoneId = ZoneId.systemDefault()): Long? {
        val trimmed = isoDate?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return runCatching {
            LocalDate.parse(trimmed)
                .atStartOfDay(zoneId)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }

    fun formatDurationMillis(durationMs: Long): String {
        // Negative input is clamped to zero and partial seconds are dropped: 3,725,000 ms gives
        // 3725 s, which is 1 h, 2 min, 5 s, shown as "1:02:05"; 65,000 ms gives "1:05".
        val totalSeconds = (durationMs.coerceAtLeast(0L) / 1000L)
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }

    /**
     * Uses 1024-based units: 1536 gives "1.5 KB" and a negative count gives "0 B"; gigabytes show
     * two decimals.
     */
    fun formatFileSize(bytes: Long): String {
        val safe = bytes.coerceAtLeast(0L)
        return when {
            safe < 1024L -> "$safe B"
            safe < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", safe / 1024.0)
            safe < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.1f MB", safe / (1024.0 * 1024.0))
            else -> String.format(Locale.US, "%.2f GB", safe / (1024.0 * 1024.0 * 1024.0))
        }
    }

    /**
     * Checks run in order: missing or non-positive expiry gives NONE, a past expiry gives EXPIRED,
     * and an expiry within the window (inclusive) gives EXPIRING_SOON. With 30 days, an expiry 10
     * days ahead is EXPIRING_SOON, and one exactly at nowMillis is not before it, so it is
     * EXPIRING_SOON too.
     */
    fun computeWarrantyStatus(
        warrantyExpiresAt: Long?,
        nowMillis: Long = System.currentTimeMillis(),
        expiringSoonDays: Long = 30L,
    ): WarrantyStatus {
        if (warrantyExpiresAt == null || warrantyExpiresAt <= 0L) return WarrantyStatus.NONE
        if (warrantyExpiresAt < nowMillis) return WarrantyStatus.EXPIRED
        val soonThreshold = nowMillis + expiringSoonDays.coerceAtLeast(0L) * 86_400_000L
        return if (warrantyExpiresAt <= soonThreshold) WarrantyStatus.EXPIRING_SOON else WarrantyStatus.ACTIVE
    }

    fun computeWarrantyDaysRemaining(
        warrantyExpiresAt: Long?,
        nowMillis: Long = System.currentTimeMillis(),
    ): Long? {
        if (warrantyExpiresAt == null || warrantyExpiresAt <= 0L) return null
        // Long division truncates toward zero, so 36 hours left gives 1 and anything under a day
        // gives 0.
        return (warrantyExpiresAt - nowMillis) / 86_400_000L
    }

    fun formatWarrantyLabel(
        warrantyExpiresAt: Long?,
        nowMillis: Long = System.currentTimeMillis(),
    ): String {
        // An EXPIRING_SOON status with under one full day left reads "Expires today"; the dates
        // shown use the system default zone.
        return when (computeWarrantyStatus(warrantyExpiresAt, nowMillis)) {
            WarrantyStatus.NONE -> "No warranty"
            WarrantyStatus.EXPIRED -> "Expired (${formatDate(warrantyExpiresAt)})"
            WarrantyStatus.EXPIRING_SOON -> {
                val days = computeWarrantyDaysRemaining(warrantyExpiresAt, nowMillis) ?: 0L
                if (days <= 0L) "Expires today" else "Expires in ${days}d"
            }
            WarrantyStatus.ACTIVE -> "Active until ${formatDate(warrantyExpiresAt)}"
        }
    }

    /** Detects auth/config-style AI failure messages. */
    fun isAiConfigError(message: String?): Boolean {
        // Trimming and lowercasing make the match case-insensitive, and a null or blank message is
        // false. Status codes such as "401" match anywhere in the text, and "model" only counts
        // when paired with "not found", "invalid" or "unsupported".
        val text = message?.trim()?.lowercase(Locale.US).orEmpty()
        if (text.isEmpty()) return false
        return text.contains("api key") ||
            text.contains("open settings") ||
            text.contains("ai settings") ||
            text.contains("not configured") ||
            text.contains("server url") ||
            text.contains("paid api billing required") ||
            text.contains("free tier (limit: 0)") ||
            text.contains("enable billing in google ai studio") ||
            text.contains("401") ||
            text.contains("403") ||
            text.contains("404") ||
            (text.contains("model") && (
                text.contains("not found") ||
                    text.contains("invalid") ||
                    text.contains("unsupported")
                ))
    }
}
