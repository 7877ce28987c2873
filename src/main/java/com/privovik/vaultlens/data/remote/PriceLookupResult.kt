/*
 * Price lookup outcome holding an estimated replacement cost with its currency and reasoning; the
 * source URL may be null.
 */
package com.privovik.vaultlens.data.remote

data class PriceLookupResult(
    val estimatedReplacementCost: Double,
    val currency: String,
    val sourceUrl: String?,
    val reasoning: String,
)
