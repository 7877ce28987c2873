package com.privovik.vaultlens.data.local

import androidx.room.PrimaryKey
import com.privovik.vaultlens.domain.model.LocationType

// ---------------------------------------------------------------------------
// LocationEntity
// ---------------------------------------------------------------------------

data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val parentId: Long? = null,
    val name: String,
    val type: LocationType,
    val description: String = "",
    val iconName: String = "",
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
