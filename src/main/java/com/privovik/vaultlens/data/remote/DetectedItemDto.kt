/*
 * Carries one detected item as plain values, from name and category to condition, prices, notes,
 * confidence score and reasoning text.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.domain.model.ItemCondition

/**
 * box2d and timestampSeconds default to null, so callers may omit them.
 */
data class DetectedItemDto(
    val name: String,
    val category: String,
    val brand: String,
    val modelNumber: String,
    val serialNumber: String,
    val quantity: Int,
    val condition: ItemCondition,
    val purchasePrice: Double?,
    val purchaseDateMillis: Long?,
    val estimatedReplacementCost: Double?,
    val notes: String,
    val confidenceScore: Float,
    val aiReasoning: String,
    val box2d: BoundingBox2d? = null,
    /**
     * Offset in seconds where this item appears, or null when not given.
     */
    val timestampSeconds: Double? = null,
)
