package com.privovik.vaultlens.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.privovik.vaultlens.domain.model.LocationType

// ---------------------------------------------------------------------------
// LocationEntity
// ---------------------------------------------------------------------------

@Entity(tableName = "locations")
data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "parent_id") val parentId: Long? = null,
    val name: String,
    val type: LocationType,
    val description: String = "",
    val iconName: String = "",
    @ColumnInfo(name = "sort_order") val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
