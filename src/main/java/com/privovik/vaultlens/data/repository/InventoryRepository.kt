package com.privovik.vaultlens.data.repository

import android.content.Context
import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.remote.GeminiRepository
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.dedup.DuplicateDetector
import com.privovik.vaultlens.domain.model.LocationRollup
import com.privovik.vaultlens.domain.model.LocationType
import com.privovik.vaultlens.util.MediaStorageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InventoryRepository(
    private val context: Context,
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
    private val geminiRepository: GeminiRepository,
    private val duplicateDetector: DuplicateDetector,
) {
    /** Last Room instance we handed out (see [currentDb]). */
    @Volatile private var lastKnownDb: VaultLensDatabase? = null

    /** Serializes first-run seeding so concurrent callers can't double-insert. */
    private val seedMutex = Mutex()

    /** Background work that must outlive the UI that kicked it off. Not tied to any ViewModel scope. */
    private val progressScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Bumps whenever [currentDb] sees a new Room instance, so every *Flow-backed
     *  observable below re-subscribes onto the new instance instead of staying
     *  pinned to the connection that existed when it was created. */
    private val dbEpoch = MutableStateFlow(0L)

    /**
     * The always-current Room instance. Every access checks whether the singleton
     * has been swapped out since it was last seen, and bumps [dbEpoch] for any
     * already-running Flows when it has.
     */
    private fun currentDb(): VaultLensDatabase {
        val instance = VaultLensDatabase.getInstance(context)
        // Fast path: when the instance is unchanged, this volatile read avoids taking the lock.
        // The second check inside the lock makes two threads that both see a new instance bump the
        // epoch only once.
        if (lastKnownDb !== instance) {
            synchronized(this) {
                if (lastKnownDb !== instance) {
                    lastKnownDb = instance
                    dbEpoch.value = dbEpoch.value + 1
                }
            }
        }
        return instance
    }

    /**
     * Call after the database has been reopened, so the rest of this repository
     * doesn't keep using the connection that was closed.
     */
    fun notifyDatabaseReopened() {
        // Called only for its side effect: if a new instance is seen, the epoch bump makes every
        // epoch-backed Flow switch to it.
        currentDb()
    }

    suspend fun ensureDefaultLocations() {
        // The emptiness check runs under the lock so two concurrent callers
        // can't both see an empty table and seed the defaults twice.
        seedMutex.withLock {
            val dao = currentDb().locationDao()
            // Seeding happens only when the table is completely empty, so deleting every location
            // brings the defaults back on the next call.
            if (dao.getAll().isEmpty()) {
                val now = System.currentTimeMillis()
                // The property goes in first because its generated id is the parent of every
                // seeded room.
                val homeId = dao.insert(
                    LocationEntity(
                        parentId = null,
                        name = "My Home",
                        type = LocationType.PROPERTY,
                        description = "Primary residence",
                        iconName = "home",
                        sortOrder = 0,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
                dao.insertAll(
                    listOf(
                        LocationEntity(parentId = homeId, name = "Living Room", type = LocationType.ROOM, iconName = "living", sortOrder = 1, createdAt = now, updatedAt = now),
                        LocationEntity(parentId = homeId, name = "Kitchen", type = LocationType.ROOM, iconName = "kitchen", sortOrder = 2, createdAt = now, updatedAt = now),
                        LocationEntity(parentId = homeId, name = "Garage", type = LocationType.ROOM, iconName = "garage", sortOrder = 3, createdAt = now, updatedAt = now),
                        LocationEntity(parentId = homeId, name = "Master Bedroom", type = LocationType.ROOM, iconName = "bedroom", sortOrder = 4, createdAt = now, updatedAt = now),
                    ),
                )
            }
        }
    }

    /**
     * flatMapLatest cancels the DAO flow of the old instance whenever the epoch changes, then
     * subscribes on the current one.
     */
    fun observeAllLocations(): Flow<List<LocationEntity>> =
        dbEpoch.flatMapLatest { currentDb().locationDao().observeAll() }

    fun observeLocationRollups(): Flow<List<LocationRollup>> =
        dbEpoch.flatMapLatest { currentDb().locationDao().observeRollups() }

    /** Emits the full ancestry path string for [locationId] (for display). Null id flattens to an empty string. */
    fun observeLocationPath(locationId: Long?): Flow<String> = dbEpoch.flatMapLatest {
        // The instance is captured once per epoch, so the inner flow reads a single database.
        val db = currentDb()
        // A failing lookup yields an empty path instead of an error.
        if (locationId == null || locationId <= 0) flow { emit("") } else flow {
            // This is a one-time snapshot per epoch, so renaming an ancestor does not re-emit the
            // path.
            val all = db.locationDao().observeAll().first()
            val path = runCatching { db.locationDao().getById(locationId)?.pathIds() }
                .getOrNull()
                ?: emptyList()
            // Ids with no matching row are dropped. For example, pathIds [1, 5] with names "My
            // Home" and "Garage" yields "My Home / Garage".
            emit(path.mapNotNull { id -> all.find { it.id == id }?.name }.joinToString(" / "))
        }
    }

    suspend fun createLocation(
        parentId: Long?,
        name: String,
        type: LocationType,
        description: String = "",
        iconName: String = "room",
    ): Long {
        val db = currentDb()
        val all = db.locationDao().getAll()
        // The order counts across all locations, not per parent, and starts at 1 for an empty
        // table. For example, if the highest sortOrder is 4, the new row gets 5.
        val nextSort = (all.maxOfOrNull { it.sortOrder } ?: 0) + 1
        val now = System.currentTimeMillis()
        // Never persist a blank/whitespace-only name (renders as an invisible row the
        // user can't find): trim, and fall back to a readable default if it's empty.
        val cleanName = name.trim().ifEmpty { "Unnamed ${type.displayName}" }
        // Sanitize the other editable fields too.
        val cleanDescription = description.trim()
        // The icon name is not trimmed. Only an empty or whitespace-only value falls back to
        // "room".
        val cleanIconName = iconName.ifBlank { "room" }
        return db.locationDao().insert(
            LocationEntity(
                parentId = parentId,
                name = cleanName,
                type = type,
                description = cleanDescription,
                iconName = cleanIconName,
                sortOrder = nextSort,
                createdAt = now,
                updatedAt = now,
            ),
        )
    }

    suspend fun updateLocation(location: LocationEntity) {
        val db = currentDb()
        val all = db.locationDao().getAll()
        // Drop a reparent onto the location itself or one of its own descendants,
        // which would create a cycle in the location tree.
        val parentId = location.parentId?.takeUnless { it == location.id || isDescendant(location.id, it, all) }
        val cleaned = location.copy(
            // Keep the original name when trimming would leave it empty.
            name = location.name.trim().ifEmpty { location.name },
            parentId = parentId,
            updatedAt = System.currentTimeMillis(),
        )
        db.locationDao().update(cleaned)
    }

    companion object {
        private const val ANALYSIS_WORK_NAME = "vaultlens_analysis_work"
        private const val MAX_TRANSIENT_ATTEMPTS = 3
        private const val PRICE_REFRESH_WORK_NAME = "vaultlens_price_refresh_all"
        private const val SCHEDULED_BACKUP_WORK_NAME = "vaultlens_scheduled_backup"
    }
}
