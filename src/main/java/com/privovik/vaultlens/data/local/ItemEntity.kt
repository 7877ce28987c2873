/*
 * Stores one inventory item as a row of the Room "items" table. Each item may point at a location,
 * and the foreign key with its index keeps that link consistent. Three computed properties turn
 * the price fields and quantity into values.
 */
package com.privovik.vaultlens.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.privovik.vaultlens.domain.model.ItemCondition
import com.privovik.vaultlens.domain.model.ItemStatus

/**
 * If a location row is deleted, its items are kept and their location_id is set to null. The index
 * on location_id speeds up lookups by location.
 */
@Entity(
    tableName = "items",
    foreignKeys = [ForeignKey(
        entity = LocationEntity::class,
        parentColumns = ["id"],
        childColumns = ["location_id"],
        onDelete = ForeignKey.SET_NULL
    )],
    indices = [Index("location_id")]
)
data class ItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "location_id") val locationId: Long? = null,
    val name: String,
    val category: String = "General",
    val brand: String = "",
    val modelNumber: String = "",
    val serialNumber: String = "",
    val description: String = "",
    val quantity: Int = 1,
    val condition: ItemCondition = ItemCondition.GOOD,
    val status: ItemStatus = ItemStatus.PENDING_REVIEW,
    val currency: String = "CAD",
    @ColumnInfo(name = "purchase_price") val purchasePrice: Double? = null,
    @ColumnInfo(name = "replacement_value") val replacementValue: Double? = null,
    val purchaseDateMillis: Long? = null,
    val warrantyExpiresAt: Long? = null,
    @ColumnInfo(name = "is_high_value") val isHighValue: Boolean = false,
    @ColumnInfo(name = "is_scheduled_rider") val isScheduledRider: Boolean = false,
    val priceSourceUrl: String? = null,
    val priceUpdatedAt: Long? = null,
    val notes: String = "",
    val tags: String = "",
    val aiConfidence: Float? = null,
    val aiReasoning: String = "",
    val sourceJobId: Long? = null,
    val possibleDuplicateOfId: Long? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
) {
    // Uses replacementValue if it is set, otherwise purchasePrice. Returns null only when both are
    // null.
    val effectiveUnitValue: Double?
        get() = replacementValue ?: purchasePrice

    // A quantity of 0 or less counts as 1. For example, a price of 10.0 with quantity 3 gives
    // 30.0, and a null price gives 0.0.
    val totalPurchaseValue: Double
        get() = (purchasePrice ?: 0.0) * quantity.coerceAtLeast(1)

    // Uses the same fallback as effectiveUnitValue, but a missing price becomes 0.0. For example,
    // a null replacementValue, a purchasePrice of 20.0 and a quantity of 0 give 20.0.
    val totalReplacementValue: Double
        get() = (replacementValue ?: purchasePrice ?: 0.0) * quantity.coerceAtLeast(1)
}
