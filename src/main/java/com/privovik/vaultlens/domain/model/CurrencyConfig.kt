package com.privovik.vaultlens.domain.model

import java.util.Locale

/**
 * The currencies the app formats; unknown or blank codes fall back to CAD.
 */
enum class CurrencyConfig(val code: String, val symbol: String, val fractionDigits: Int) {
    CAD("CAD", "$", 2),
    USD("USD", "$", 2),
    EUR("EUR", "€", 2),
    GBP("GBP", "£", 2),
    AUD("AUD", "$", 2),
    JPY("JPY", "¥", 0);

    companion object {
        fun isSupported(code: String): Boolean = entries.any { it.code == code.trim().uppercase(Locale.US) }

        fun normalizeCode(code: String?): String {
            val upper = code.orEmpty().trim().uppercase(Locale.US)
            return if (isSupported(upper)) upper else CAD.code
        }

        fun fromCode(code: String): CurrencyConfig = entries.first { it.code == normalizeCode(code) }
    }
}
