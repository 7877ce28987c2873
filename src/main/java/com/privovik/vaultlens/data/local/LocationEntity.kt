/*
 * Defines the Room row for a location, arranged as a tree by a self-referencing parent_id key that
 * is indexed for child lookups. A row with a null parent_id sits at the top level.
 */
package com.privovik.vaultlens.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.privovik.vaultlens.domain.model.LocationType

// ---------------------------------------------------------------------------
// LocationEntity
// ---------------------------------------------------------------------------

/** Deleting a location deletes the locations under it; their items stay, unassigned, through the items' own key. */
@Entity(
    tableName = "locations",
    foreignKeys = [ForeignKey(
        entity = LocationEntity::class,
        parentColumns = ["id"],
        childColumns = ["parent_id"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("parent_id")]
)
/**
 * With id 0, Room assigns the key on insert. Both timestamps default to the clock reading taken
 * when the object is built, so copy() keeps the old values unless new ones are passed.
 */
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
