/*
 * Defines the two Gemini billing tiers, each with a label, a summary and the pause between price
 * lookups in milliseconds; the free tier waits longer.
 */
package com.privovik.vaultlens.domain.model

enum class GeminiTier(
    val displayName: String,
    val priceRefreshDelayMs: Long,
    val summary: String,
) {
    FREE(
        displayName = "Free Tier",
        priceRefreshDelayMs = 4_500L,
        summary = "AI Studio free quota — free-eligible models only, paced lookups (4.5s/item)",
    ),
    PAID(
        displayName = "Paid API",
        priceRefreshDelayMs = 400L,
        summary = "Requires Google Cloud billing linked to this API key in AI Studio " +
            "(separate from consumer AI Pro/Ultra)",
    ),
}
