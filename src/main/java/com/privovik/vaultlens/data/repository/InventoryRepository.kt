/*
 * Keeps the home inventory in a Room database, where locations form a parent tree, items sit in
 * locations and own media attachments, and analysis jobs turn photos, videos and serial plate
 * images into items awaiting review. Every database access goes through currentDb(), which notices
 * when the database singleton has been replaced and bumps dbEpoch. Each observe* Flow is built on
 * dbEpoch with flatMapLatest or transformLatest, so it re-subscribes to the new instance. Jobs are
 * stored as QUEUED rows, a unique WorkManager chain is scheduled, and processPendingAnalysisJob
 * runs one job, dispatches it by type, records progress and classifies failures as retryable or
 * final. Deletions snapshot attachments first, then remove vault files that no remaining
 * attachment or job still references.
 */
package com.privovik.vaultlens.data.repository

import android.content.Context
import androidx.room.withTransaction
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.remote.DetectedItemDto
import com.privovik.vaultlens.data.remote.GeminiApiException
import com.privovik.vaultlens.data.remote.GeminiRepository
import com.privovik.vaultlens.data.remote.PriceLookupResult
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.dedup.DuplicateDetector
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.ExportScope
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.domain.model.LocationRollup
import com.privovik.vaultlens.domain.model.LocationType
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.util.CroppedObjectResult
import com.privovik.vaultlens.util.MediaStorageHelper
import com.privovik.vaultlens.util.cropObjectsFromImage
import com.privovik.vaultlens.util.extractAndCropVideoFrames
import com.privovik.vaultlens.util.generateThumbnail
import com.privovik.vaultlens.worker.AnalysisWorker
import com.privovik.vaultlens.worker.PriceRefreshAllWorker
import com.privovik.vaultlens.worker.ScheduledBackupWorker
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Besides the two fields that track the database instance, the state it reads lives in Room,
 * SecurePreferences and the media files that mediaStorageHelper manages.
 */
class InventoryRepository(
    private val context: Context,
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
    private val geminiRepository: GeminiRepository,
    internal val duplicateDetector: DuplicateDetector,
) {
    /** Last Room instance we handed out (see [currentDb]). */
    @Volatile private var lastKnownDb: VaultLensDatabase? = null

    /** Serializes first-run seeding so concurrent callers can't double-insert. */
    private val seedMutex = Mutex()

    /** Background work that must outlive the UI that kicked it off. Not tied to any ViewModel scope. */
    internal val progressScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Bumps whenever [currentDb] sees a new Room instance, so every *Flow-backed
     *  observable below re-subscribes onto the new instance instead of staying
     *  pinned to the connection that existed when it was created. */
    private val dbEpoch = MutableStateFlow(0L)

    /**
     * The always-current Room instance. Every access checks whether the singleton
     * has been swapped out since it was last seen, and bumps [dbEpoch] for any
     * already-running Flows when it has.
     */
    internal fun currentDb(): VaultLensDatabase {
        // getInstance is asked on every call instead of caching a reference, so a replaced
        // singleton is picked up by the very next access.
        val instance = VaultLensDatabase.getInstance(context)
        // The unsynchronized identity check keeps the common path free of locking. The second
        // check inside synchronized stops two threads that both saw the new instance from bumping
        // the epoch twice. lastKnownDb is @Volatile, so the outer read sees a write made by
        // another thread.
        if (lastKnownDb !== instance) {
            synchronized(this) {
                if (lastKnownDb !== instance) {
                    lastKnownDb = instance
                    // A StateFlow ignores a value equal to its current one, so incrementing
                    // guarantees an emission. For example, epoch 3 becomes 4, every flatMapLatest
                    // below cancels its query on the old database, and its lambda calls
                    // currentDb() again.
                    dbEpoch.value = dbEpoch.value + 1
                }
            }
        }
        // By now lastKnownDb is this instance, so a Flow that re-subscribes because of the bump
        // calls currentDb() again without triggering a second bump.
        return instance
    }

    /**
     * Call after the database has been reopened, so the rest of this repository
     * doesn't keep using the connection that was closed.
     */
    fun notifyDatabaseReopened() {
        // The returned instance is discarded. The call is made only for its side effect of
        // comparing against lastKnownDb and bumping dbEpoch. If getInstance still returns the same
        // object, nothing changes.
        currentDb()
    }

    /**
     * Seeds one PROPERTY location and four ROOM children only when the location table is
     * completely empty. If every location is later deleted, the next call seeds them again.
     */
    suspend fun ensureDefaultLocations() {
        // The emptiness check runs under the lock so two concurrent callers
        // can't both see an empty table and seed the defaults twice.
        seedMutex.withLock {
            // The DAO is fetched inside the lock, so seeding writes to whichever database is
            // current at that moment.
            val dao = currentDb().locationDao()
            if (dao.getAll().isEmpty()) {
                val now = System.currentTimeMillis()
                // insert returns the new row id, which becomes the parentId of the rooms below.
                // That is why the home must be inserted before the rooms.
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
                // The rooms take sortOrder 1 to 4 after the home's 0, so the next createLocation
                // continues at 5.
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
     * dbEpoch is a StateFlow that replays its current value, so a new collector subscribes to the
     * current database at once, not only after the next bump.
     */
    fun observeAllLocations(): Flow<List<LocationEntity>> =
        dbEpoch.flatMapLatest { currentDb().locationDao().observeAll() }

    /**
     * The inner Flow comes from ObserveLocationRollupsFlatMap applied to the epoch value.
     * flatMapLatest drops it as soon as the epoch changes.
     */
    fun observeLocationRollups(): Flow<List<LocationRollup>> =
        dbEpoch.flatMapLatest { ObserveLocationRollupsFlatMap(this)(it) }

    /** Emits the full ancestry path string for [locationId] (for display), live per epoch. */
    fun observeLocationPath(locationId: Long?): Flow<String> =
        dbEpoch.transformLatest { emitLocationPath(this@InventoryRepository, locationId) }

    /**
     * Returns the new row id. The sort position is taken across all locations, not just the
     * siblings under parentId.
     */
    suspend fun createLocation(
        parentId: Long?,
        name: String,
        type: LocationType,
        description: String = "",
        iconName: String = "room",
    ): Long {
        val db = currentDb()
        val all = db.locationDao().getAll()
        // This is the maximum over every location plus one, and 1 when there are none. For
        // example, existing orders 0, 1, 2, 3, 4 give 5.
        val nextSort = (all.maxOfOrNull { it.sortOrder } ?: 0) + 1
        val now = System.currentTimeMillis()
        // Never persist a blank/whitespace-only name (renders as an invisible row the
        // user can't find): trim, and fall back to a readable default if it's empty.
        val cleanName = name.trim().ifEmpty { "Unnamed ${type.displayName}" }
        // Sanitize the other editable fields too.
        val cleanDescription = description.trim()
        // iconName is not trimmed; only an empty or whitespace-only value is replaced with "room".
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

    /**
     * Writes the whole entity back, with three adjustments: a trimmed name, a parent that cannot
     * create a cycle, and a fresh updatedAt.
     */
    suspend fun updateLocation(location: LocationEntity) {
        val db = currentDb()
        val all = db.locationDao().getAll()
        // A reparent onto the location itself or one of its own descendants, which would create
        // a cycle in the location tree, keeps the stored parent instead.
        val parentId = location.parentId?.let { wanted ->
            val makesCycle = wanted == location.id || isDescendant(location.id, wanted, all)
            // With Home(1) > Kitchen(2) > Pantry(3), moving Kitchen under Pantry finds 3 among
            // Kitchen's descendants and keeps parent 1. If the row is missing from the table, the
            // parent becomes null. A null wanted parent skips the let block and moves the location
            // to the top level.
            if (makesCycle) all.firstOrNull { it.id == location.id }?.parentId else wanted
        }
        val cleaned = location.copy(
            // Keep the original name when trimming would leave it empty.
            name = location.name.trim().ifEmpty { location.name },
            parentId = parentId,
            updatedAt = System.currentTimeMillis(),
        )
        // The updated row is passed whole, so every other field is written exactly as the caller
        // supplied it.
        db.locationDao().update(cleaned)
    }

        /**
         * Removes the location row and then any vault files whose attachment rows disappeared
         * along with it.
         */
        suspend fun deleteLocation(locationId: Long) {
        val db = currentDb()
        // Snapshot attachments before deleting so vault files left without a row can be removed.
        val attachmentsBefore = db.mediaAttachmentDao().getAll()
        // What else this delete removes (child locations, items, attachments) is decided by the
        // DAO and the schema, not here.
        db.locationDao().deleteById(locationId)
        // The cleanup reads the attachments and jobs again after the delete, so a snapshot row
        // that still exists keeps its file. Only paths referenced by no surviving attachment and
        // no job are removed.
        cleanupOrphanedVaultFiles(attachmentsBefore)
    }

        /* ── Item observation ─────────────────────────────────────────────── */

        fun observeApprovedItemsWithMedia(): Flow<List<ItemWithMedia>> =
        dbEpoch.transformLatest {
            // Each dbEpoch emission looks up currentDb() again, and transformLatest cancels the
            // query on the previous database so observers always follow the current one.
            collectApprovedItemsWithMedia(this@InventoryRepository, this, it)
        }

        /**
         * The inner Flow comes from ObservePendingReviewItemsWithMediaFlatMap invoked with the
         * epoch value and is replaced whenever the epoch changes.
         */
        fun observePendingReviewItemsWithMedia(): Flow<List<ItemWithMedia>> =
        dbEpoch.flatMapLatest { ObservePendingReviewItemsWithMediaFlatMap(this)(it) }

        /**
         * The inner Flow comes from ObservePendingReviewCountFlatMap, following the same per-epoch
         * replacement.
         */
        fun observePendingReviewCount(): Flow<Int> =
        dbEpoch.flatMapLatest { ObservePendingReviewCountFlatMap(this)(it) }

        /**
         * Only the repository is passed to emitHighValueItemsWithMedia, not the epoch value. Each
         * epoch emission restarts the emitter, which can then read currentDb().
         */
        fun observeHighValueItemsWithMedia(): Flow<List<ItemWithMedia>> =
        dbEpoch.transformLatest { emitHighValueItemsWithMedia(this@InventoryRepository) }

        /**
         * transformLatest cancels the emitter for the previous epoch before starting the one for
         * the new epoch. The emitted value is nullable.
         */
        fun observeItemWithMedia(itemId: Long): Flow<ItemWithMedia?> =
        dbEpoch.transformLatest { emitItemWithMedia(this@InventoryRepository, itemId) }

        /**
         * Inserts the item, and optionally one ITEM_PHOTO attachment for it, and returns the item
         * id. An id of 0 marks a new item and gets now as its createdAt; any other id keeps the
         * caller's createdAt.
         */
        suspend fun saveManualItem(
        item: ItemEntity,
        initialPhotoPath: String? = null,
        initialThumbPath: String? = null
    ): Long {
        val db = currentDb()
        val settings = securePreferences.getCurrentSettings()
        val now = System.currentTimeMillis()
        val normalizedItem = item.copy(
            name = item.name.trim(),
            currency = CurrencyConfig.normalizeCode(item.currency.ifBlank { settings.defaultCurrency }),
            isHighValue = computeIsHighValue(item, settings.highValueThreshold),
            createdAt = if (item.id == 0L) now else item.createdAt,
            updatedAt = now
        )

        // The returned id links the attachment below to this item.
        val itemId = db.itemDao().insert(normalizedItem)

        // Without a photo path, only the item row is written.
        if (!initialPhotoPath.isNullOrBlank()) {
            val sourceFile = mediaStorageHelper.resolveFile(initialPhotoPath)
            val relativePath = mediaStorageHelper.toRelativePath(sourceFile)
            // A thumbnail supplied by the caller wins. Otherwise one is generated, but only when
            // the source file exists, so a missing file gives a null thumbnail and a size of 0.
            val thumbnailPath = initialThumbPath?.takeIf { it.isNotBlank() }
                ?: if (sourceFile.exists()) mediaStorageHelper.generateThumbnail(sourceFile) else null

            // The mime type is fixed to "image/jpeg" below, whatever the actual file format is.
            val (width, height) = mediaStorageHelper.readImageDimensions(sourceFile)

            db.mediaAttachmentDao().insert(
                MediaAttachmentEntity(
                    itemId = itemId,
                    attachmentType = AttachmentType.ITEM_PHOTO,
                    filePath = relativePath,
                    thumbnailPath = thumbnailPath,
                    mimeType = "image/jpeg",
                    fileSizeBytes = if (sourceFile.exists()) sourceFile.length() else 0,
                    sha256 = mediaStorageHelper.computeSha256(sourceFile),
                    widthPx = width,
                    heightPx = height,
                    createdAt = now
                )
            )
        }

        return itemId
    }

        /**
         * Unlike saveManualItem, the currency is not normalized here and createdAt is left as
         * supplied.
         */
        suspend fun updateItem(item: ItemEntity) {
        val db = currentDb()
        val settings = securePreferences.getCurrentSettings()
        db.itemDao().update(
            item.copy(
                name = item.name.trim().ifEmpty { item.name },
                isHighValue = computeIsHighValue(item, settings.highValueThreshold),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

        /**
         * The attachments are read before the delete because after it the item's rows can no
         * longer be looked up by item id.
         */
        suspend fun deleteItem(itemId: Long) {
        val db = currentDb()
        val attachments = db.mediaAttachmentDao().getByItemId(itemId)

        db.itemDao().deleteById(itemId)

        // Files shared with another attachment or with a job survive the cleanup.
        cleanupOrphanedVaultFiles(attachments)
    }

        suspend fun moveItem(itemId: Long, newLocationId: Long) {
        // Only the location id and timestamp are written, through a dedicated DAO update, and
        // nothing checks that the target location exists.
        currentDb().itemDao().updateLocation(itemId, newLocationId, System.currentTimeMillis())
    }

    suspend fun setScheduledRider(itemId: Long, isScheduled: Boolean) {
        val db = currentDb()
        // An unknown item id returns silently without writing anything.
        val existing = db.itemDao().getById(itemId) ?: return
        val settings = securePreferences.getCurrentSettings()
        // Scheduling always forces isHighValue on, but unscheduling keeps it on while the total
        // value meets the threshold. With a threshold of 5000 and a value of 6000, passing false
        // gives isScheduledRider=false and isHighValue=true.
        db.itemDao().update(
            existing.copy(
                isHighValue = isScheduled || existing.totalReplacementValue >= settings.highValueThreshold,
                isScheduledRider = isScheduled,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * A null expiryMillis clears the warranty date. An unknown item id does nothing.
     */
    suspend fun setWarrantyExpiry(itemId: Long, expiryMillis: Long?) {
        val db = currentDb()
        val existing = db.itemDao().getById(itemId) ?: return
        db.itemDao().update(
            existing.copy(
                warrantyExpiresAt = expiryMillis,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Stores a file already in the vault as an attachment and returns its row id.
     */
    suspend fun addAttachmentToItem(
        itemId: Long,
        type: AttachmentType,
        file: File,
        mimeType: String,
        caption: String = ""
    ): Long {
        val db = currentDb()
        val relPath = mediaStorageHelper.toRelativePath(file)
        val thumbRelPath = mediaStorageHelper.generateThumbnail(file)
        // Despite its name, this holds the media attachment DAO.
        val itemDao = db.mediaAttachmentDao()
        val existing = itemDao.getByItemId(itemId)
        // A photo or serial plate image becomes primary only if the item has no primary image yet
        val shouldBePrimary = existing.none { it.isPrimary && it.mimeType.startsWith("image/") } &&
            type in setOf(AttachmentType.ITEM_PHOTO, AttachmentType.SERIAL_PLATE) &&
            mimeType.startsWith("image/", ignoreCase = true)

        val (width, height) = mediaStorageHelper.readImageDimensions(file)
        // The duration is read for every attachment type, not only for videos.
        val durationMs = mediaStorageHelper.readVideoDurationMs(file)

        val attachment = MediaAttachmentEntity(
            itemId = itemId,
            attachmentType = type,
            filePath = relPath,
            thumbnailPath = thumbRelPath,
            mimeType = mimeType.ifBlank { "application/octet-stream" },
            fileSizeBytes = if (file.exists()) file.length() else 0L,
            sha256 = mediaStorageHelper.computeSha256(file),
            caption = caption.trim(),
            isPrimary = shouldBePrimary,
            widthPx = width,
            heightPx = height,
            durationMs = durationMs,
            createdAt = System.currentTimeMillis()
        )
        return itemDao.insert(attachment)
    }

    /**
     * An unknown attachment id returns without doing anything.
     */
    suspend fun deleteAttachment(attachmentId: Long) {
        val db = currentDb()
        val attachment = db.mediaAttachmentDao().getById(attachmentId) ?: return
        db.mediaAttachmentDao().deleteById(attachmentId)
        // The file stays if another attachment or a job shares its path, for example a source
        // video that is linked to several detected items.
        cleanupOrphanedVaultFiles(listOf(attachment))
    }

    /**
     * Approves a pending item, flipping its status to [ItemStatus.APPROVED]
     * and recomputing the high value flag against the current threshold.
     */
    suspend fun approveItem(itemId: Long) {
        val db = currentDb()
        // A missing item returns silently.
        val item = db.itemDao().getById(itemId) ?: return
        val threshold = securePreferences.getCurrentSettings().highValueThreshold
        db.itemDao().update(
            item.copy(
                status = ItemStatus.APPROVED,
                isHighValue = computeIsHighValue(item = item, threshold = threshold),
                possibleDuplicateOfId = null,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Approves the pending items whose confidence meets minConfidence and returns how many were
     * approved.
     */
    suspend fun approveAllHighConfidence(minConfidence: Float = 0.8f): Int {
        val db = currentDb()
        val threshold = securePreferences.getCurrentSettings().highValueThreshold
        // The pending list is read before the transaction starts, so items that arrive during the
        // call are not considered.
        val items = db.itemDao().getByStatus(ItemStatus.PENDING_REVIEW)
        val now = System.currentTimeMillis()
        // A mutable counter lets the helper running inside the transaction block report its tally
        // back to this function.
        val approvedCount = Ref.IntRef()
        // All approvals commit together, or none do if the helper throws.
        db.withTransaction {
            approveQualifyingPendingItems(items, minConfidence, db, threshold, now, approvedCount)
        }
        return approvedCount.element
    }

    suspend fun mergePendingIntoExisting(
        pendingItemId: Long,
        targetItemId: Long
    ) {
        // Merging an item into itself would be meaningless, so it is treated as a plain approval.
        if (pendingItemId == targetItemId) {
            approveItem(pendingItemId)
            return
        }

        val db = currentDb()
        val threshold = securePreferences.getCurrentSettings().highValueThreshold
        // The merge helper's reads and writes run in one transaction, so a failure leaves both
        // items unchanged.
        db.withTransaction {
            mergePendingIntoExisting(db, pendingItemId, targetItemId, this@InventoryRepository, threshold)
        }
    }

    suspend fun discardPendingItem(itemId: Long) {
        // Discarding is a full delete, including the vault cleanup that deleteItem performs.
        deleteItem(itemId)
    }

    suspend fun recomputeHighValueFlags(threshold: Double) {
        // The recomputation runs inside the DAO. The caller passes the threshold rather than
        // having it read from settings.
        currentDb().itemDao().recomputeHighValueFlags(threshold)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAllJobs(): Flow<List<PendingAnalysisJobEntity>> {
        // Follows the current database, in the same way as the other epoch-based observers.
        return dbEpoch.flatMapLatest { currentDb().pendingAnalysisJobDao().observeAll() }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeActiveJobsCount(): Flow<Int> {
        return dbEpoch.flatMapLatest { currentDb().pendingAnalysisJobDao().observeActiveJobsCount() }
    }

    /**
     * Stores a QUEUED job row and schedules the worker, then returns the job id.
     */
    suspend fun enqueueAnalysisJob(
        locationId: Long?,
        jobType: AnalysisJobType,
        mediaPath: String,
        mimeType: String = "",
        targetItemId: Long? = null,
        promptHint: String = ""
    ): Long {
        val db = currentDb()
        // A blank media path is stored as an empty string, as used by jobs that have no file, such
        // as price refreshes.
        val relative = if (mediaPath.isBlank()) ""
        else mediaStorageHelper.toRelativePath(mediaStorageHelper.resolveFile(mediaPath))
        val resolvedMimeType = mimeType.ifBlank {
            // The when is exhaustive over AnalysisJobType, so adding a job type requires adding a
            // default mime type here.
            when (jobType) {
                AnalysisJobType.VIDEO_WALKTHROUGH -> DEFAULT_VIDEO_MIME
                AnalysisJobType.PHOTO_SCAN -> "image/jpeg"
                AnalysisJobType.SERIAL_OCR -> "image/jpeg"
                AnalysisJobType.PRICE_REFRESH -> "application/json"
            }
        }
        val now = System.currentTimeMillis()
        val entity = PendingAnalysisJobEntity(
            targetLocationId = locationId,
            targetItemId = targetItemId,
            jobType = jobType,
            mediaFilePath = relative,
            mimeType = resolvedMimeType,
            promptHint = promptHint.trim(),
            status = JobStatus.QUEUED,
            attemptCount = 0,
            createdAt = now,
            updatedAt = now
        )
        // The row is inserted before the worker is scheduled, so the worker can already find the
        // job when it starts.
        val jobId = db.pendingAnalysisJobDao().insert(entity)
        scheduleAnalysisWorker()
        return jobId
    }

    fun scheduleAnalysisWorker() {
        // Runs only while a network is connected. A retried run backs off exponentially from 30
        // seconds.
        val request = OneTimeWorkRequestBuilder<AnalysisWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS
            )
            .build()
        // With APPEND_OR_REPLACE, a request made while the named chain exists is appended to it;
        // if that chain has failed or been cancelled, it is replaced instead.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ANALYSIS_WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }

    /**
     * Requeues every FAILED job from scratch and schedules the worker only when at least one job
     * was reset.
     */
    suspend fun retryFailedJobs() {
        val db = currentDb()
        val allJobs = db.pendingAnalysisJobDao().getAll()
        val failed = allJobs.filter { it.status == JobStatus.FAILED }
        val now = System.currentTimeMillis()
        failed.forEach { job ->
            db.pendingAnalysisJobDao().update(
                job.copy(
                    status = JobStatus.QUEUED,
                    progressPercent = 0,
                    attemptCount = 0,
                    errorMessage = null,
                    updatedAt = now
                )
            )
        }
        if (failed.isNotEmpty()) {
            scheduleAnalysisWorker()
        }
    }

    /**
     * Requeues failed jobs whose message Formatters.isAiConfigError accepts, then returns how many
     * jobs are now queued.
     */
    suspend fun retryAiConfigFailedJobs(): Int {
        val db = currentDb()
        val allJobs = db.pendingAnalysisJobDao().getAll()
        val failedConfigJobs = allJobs.filter {
            it.status == JobStatus.FAILED && Formatters.isAiConfigError(it.errorMessage)
        }
        val now = System.currentTimeMillis()

        failedConfigJobs.forEach { job ->
            db.pendingAnalysisJobDao().update(
                job.copy(
                    status = JobStatus.QUEUED,
                    progressPercent = 0,
                    attemptCount = 0,
                    errorMessage = null,
                    updatedAt = now
                )
            )
        }

        // Count existing queued jobs + newly queued ones
        val existingQueued = allJobs.count { it.status == JobStatus.QUEUED }
        val totalQueued = failedConfigJobs.size + existingQueued

        // If AI is still not configured, the jobs stay QUEUED without a worker, but the count is
        // still returned.
        if (totalQueued > 0 && securePreferences.getCurrentSettings().isAiConfigured()) {
            scheduleAnalysisWorker()
        }

        return totalQueued
    }

    suspend fun clearCompletedJobs() {
        currentDb().pendingAnalysisJobDao().clearCompletedJobs()
    }

    suspend fun deleteJob(jobId: Long) {
        currentDb().pendingAnalysisJobDao().deleteById(jobId)
    }

    /**
     * Looks up a replacement price for one item and, on success, writes the price, its source and
     * a refreshed high value flag to the item.
     */
    suspend fun refreshSingleItemPriceNow(itemId: Long): Result<PriceLookupResult> {
        val db = currentDb()
        val item = db.itemDao().getById(itemId)
            ?: return Result.failure(IllegalArgumentException("Item $itemId not found"))
        val settings = securePreferences.getCurrentSettings()
        val baseCurrency = CurrencyConfig.normalizeCode(settings.defaultCurrency)
        // On failure the item is left untouched and the failure Result is returned as it is.
        return geminiRepository.lookupReplacementPrice(item, baseCurrency).onSuccess { result ->
            val now = System.currentTimeMillis()
            val withResult = item.copy(
                replacementValue = result.estimatedReplacementCost,
                currency = result.currency,
                priceSourceUrl = result.sourceUrl,
                priceUpdatedAt = now,
                updatedAt = now
            )
            // The flag is computed from withResult, so it uses the new price. With a threshold of
            // 5000 and a new cost of 6000, the item becomes high value.
            val flagged = withResult.copy(
                isHighValue = computeIsHighValue(withResult, settings.highValueThreshold)
            )
            db.itemDao().update(flagged)
        }
    }

    /**
     * Starts one network-bound run of PriceRefreshAllWorker and returns the request id that
     * identifies that run.
     */
    fun enqueueRefreshAllPrices(): UUID {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<PriceRefreshAllWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            REFRESH_ALL_PRICES_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
        return request.id
    }

    /**
     * Creates, updates or cancels the single periodic backup schedule according to frequency.
     */
    fun schedulePeriodicBackup(frequency: BackupFrequency) {
        val workManager = WorkManager.getInstance(context)
        if (frequency == BackupFrequency.OFF) {
            workManager.cancelUniqueWork(SCHEDULED_BACKUP_WORK_NAME)
            return
        }
        val repeatInterval = when (frequency) {
            BackupFrequency.DAILY -> 1L
            BackupFrequency.WEEKLY -> 7L
            // Never reached because of the early return above; the when needs the branch to be
            // exhaustive.
            BackupFrequency.OFF -> return
        }
        // Require network only when a remote sync type is configured;
        // otherwise the backup runs without network.
        val needsNetwork = securePreferences.getCurrentSettings().remoteSyncType !=
            RemoteSyncType.NONE
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (needsNetwork) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED
            )
            .setRequiresBatteryNotLow(true)
            .build()
        // The repeat interval is 1 or 7 days, as chosen above.
        val request = PeriodicWorkRequestBuilder<ScheduledBackupWorker>(
            repeatInterval, TimeUnit.DAYS
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        workManager.enqueueUniquePeriodicWork(
            SCHEDULED_BACKUP_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * Only APPROVED items are exported, each joined with its attachments and location path.
     */
    suspend fun getFilteredItemsForExport(scope: ExportScope): List<ItemWithMedia> {
        val db = currentDb()
        val items = db.itemDao().getByStatus(ItemStatus.APPROVED)
        val attachments = db.mediaAttachmentDao().getAll()
        val locations = db.locationDao().getAll()
        val highValueThreshold = securePreferences.getCurrentSettings().highValueThreshold

        val filtered = when (scope) {
            is ExportScope.EntireHome -> items
            is ExportScope.SpecificRoom -> {
                // Includes the chosen location and every location beneath it. For example,
                // exporting Home also exports items in Kitchen and in Pantry.
                val allowed = collectDescendantLocationIds(scope.locationId, locations)
                items.filter { it.locationId in allowed }
            }

            is ExportScope.HighValueOnly -> items.filter {
                // The stored flag is checked together with the current threshold, so an item whose
                // flag is stale is still included.
                it.isHighValue || it.isScheduledRider || it.totalReplacementValue >= highValueThreshold
            }
        }
        // Grouped by location path, each group ordered by name, as the claim reports list rooms.
        return assembleItemsWithMedia(filtered, attachments, locations)
            .sortedWith(
                ThenByItemNameComparator(LocationPathComparator()),
            )
    }

    /**
     * Runs one analysis job. Returns true when the job is done or nothing remains to do (the row
     * is missing or already completed), and false when it failed or is waiting for a retry.
     */
    suspend fun processPendingAnalysisJob(jobId: Long): Boolean {
        val db = currentDb()
        val jobDao = db.pendingAnalysisJobDao()
        val job = jobDao.getById(jobId) ?: return true
        if (job.status == JobStatus.COMPLETED) return true

        val settings = securePreferences.getCurrentSettings()
        // The attempt is counted before any work, so the first run records 1.
        val attemptCount = job.attemptCount + 1
        // Mark the job as in progress and clear any previous error before running it.
        jobDao.update(
            job.copy(
                status = if (job.jobType == AnalysisJobType.VIDEO_WALKTHROUGH) JobStatus.UPLOADING else JobStatus.ANALYZING,
                progressPercent = 5,
                errorMessage = null,
                attemptCount = attemptCount,
                updatedAt = System.currentTimeMillis()
            )
        )
        // Missing AI configuration fails the job at once without using a transient retry, although
        // this attempt has already been counted.
        if (!settings.isAiConfigured) {
            jobDao.updateJobStatus(job.id, JobStatus.FAILED, 0, settings.missingAiConfigMessage)
            return false
        }

        val currency = settings.defaultCurrency
        val highValueThreshold = settings.highValueThreshold
        return try {
            when (job.jobType) {
                AnalysisJobType.VIDEO_WALKTHROUGH -> processVideoWalkthroughJob(db, job, currency, highValueThreshold)
                AnalysisJobType.PHOTO_SCAN -> processPhotoScanJob(db, job, currency, highValueThreshold)
                AnalysisJobType.SERIAL_OCR -> processSerialOcrJob(db, job, currency, highValueThreshold)
                AnalysisJobType.PRICE_REFRESH -> processPriceRefreshJob(db, job)
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val isTransient = isTransientError(e)
            // With a maximum of 3, transient errors on attempts 1 and 2 requeue the job with
            // "Waiting to retry (n/3)", and a transient error on attempt 3 fails it. Any
            // non-transient error fails the job at once.
            if (isTransient && attemptCount < MAX_TRANSIENT_ATTEMPTS) {
                jobDao.updateJobStatus(job.id, JobStatus.QUEUED, 0, "Waiting to retry ($attemptCount/$MAX_TRANSIENT_ATTEMPTS): ${e.message ?: "Network error"}")
                false
            } else {
                jobDao.updateJobStatus(job.id, JobStatus.FAILED, 0, e.message ?: "Analysis failed")
                false
            }
        }
    }

    /** Looks up a fresh replacement price for the job's target item. */
    private suspend fun processPriceRefreshJob(db: VaultLensDatabase, job: PendingAnalysisJobEntity) {
        // Without a target item the job throws, and the catch in processPendingAnalysisJob marks
        // it FAILED.
        val itemId = job.targetItemId
            ?: throw IllegalStateException("Price refresh job has no target item")
        db.pendingAnalysisJobDao().updateJobStatus(job.id, JobStatus.ANALYZING, 40)
        // getOrThrow rethrows the lookup failure so the caller's catch can classify it as
        // transient or final.
        val result = refreshSingleItemPriceNow(itemId).getOrThrow()
        // The count is always 1, and the price reasoning is stored in the raw response field.
        db.pendingAnalysisJobDao().markCompleted(job.id, 1, result.reasoning)
    }

    // ---- Video walkthrough ----

    /**
     * Sends the job's video to the analysis service, optionally crops frames for each
     * detected item, builds a thumbnail and metadata, stores the detected items and
     * marks the job as completed.
     */
    private suspend fun processVideoWalkthroughJob(
        db: VaultLensDatabase,
        job: PendingAnalysisJobEntity,
        currency: String,
        highValueThreshold: Double,
    ) {
        val videoFile = mediaStorageHelper.resolveFile(job.mediaFilePath)
        // An empty file is treated the same as a missing one.
        if (!videoFile.exists() || videoFile.length() <= 0L) {
            throw IllegalStateException("Video file not found: ${job.mediaFilePath}")
        }

        // Starts below zero so an upload that keeps reporting 0 writes nothing. A row is written
        // only after a gain of at least 5 points or at 100.
        val progressThrottle = AtomicInteger(-1)
        // The listener shares the throttle counter, so progress rows are written only at the steps
        // described above.
        val videoResult = geminiRepository.analyzeVideoWalkthrough(
            videoFile = videoFile,
            currency = currency,
            promptHint = job.promptHint,
            onUploadProgress = WalkthroughProgressListener(progressThrottle, this, db, job),
        ).getOrThrow()

        // The first part of the pair holds the detected items and the second the raw response text
        // stored with the job.
        val detected = videoResult.first
        val rawJson = videoResult.second

        // Frame cropping is best effort: any failure falls back to no crops.
        val perItemCrops = if (securePreferences.getCurrentSettings().autoCropObjects && detected.isNotEmpty()) {
            runCatching {
                mediaStorageHelper.extractAndCropVideoFrames(
                    videoFile = videoFile,
                    targets = detected.map { it.timestampSeconds to it.box2d },
                )
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

        // The thumbnail, duration and hash describe the whole video, which is stored as the
        // SOURCE_VIDEO attachment.
        val thumbnail = mediaStorageHelper.generateThumbnail(videoFile)
        val durationMs = mediaStorageHelper.readVideoDurationMs(videoFile)
        val videoSha256 = mediaStorageHelper.computeSha256(videoFile)

        insertDetectedItems(
            db = db,
            job = job,
            detected = detected,
            currency = currency,
            highValueThreshold = highValueThreshold,
            attachmentType = AttachmentType.SOURCE_VIDEO,
            relativePath = mediaStorageHelper.toRelativePath(videoFile),
            thumbnailPath = thumbnail,
            mimeType = job.mimeType.ifBlank { DEFAULT_VIDEO_MIME },
            fileSizeBytes = videoFile.length(),
            sha256 = videoSha256,
            durationMs = durationMs,
            perItemCrops = perItemCrops,
        )

        // The detected count is recorded even when it is zero.
        db.pendingAnalysisJobDao().markCompleted(
            id = job.id,
            itemsDetectedCount = detected.size,
            rawResponseJson = rawJson,
        )
    }


    /**
     * Analyzes a stored photo and inserts every detected object.
     */
    private suspend fun processPhotoScanJob(
        db: VaultLensDatabase,
        job: PendingAnalysisJobEntity,
        currency: String,
        highValueThreshold: Double,
    ) {
        val sourceFile = mediaStorageHelper.resolveFile(job.mediaFilePath)
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            throw IllegalStateException("Photo file not found: ${job.mediaFilePath}")
        }

        // Progress 35 marks that the file check passed and the analysis request is about to start.
        db.pendingAnalysisJobDao().updateJobStatus(job.id, JobStatus.ANALYZING, 35)

        val (detected, rawJson) = geminiRepository.analyzePhotoScan(
            imageFile = sourceFile,
            currency = currency,
            promptHint = job.promptHint,
        ).getOrThrow()

        val autoCrop = securePreferences.getCurrentSettings().autoCropObjects
        // Cropping failures are not fatal; the items are saved without per-object crops.
        val perObjectCrops: List<CroppedObjectResult?> = if (autoCrop && detected.isNotEmpty()) {
            runCatching {
                mediaStorageHelper.cropObjectsFromImage(
                    source = sourceFile,
                    boundingBoxes = detected.map { it.box2d },
                )
            }.getOrElse {
                emptyList()
            }
        } else {
            emptyList()
        }

        val thumbnailPath = mediaStorageHelper.generateThumbnail(sourceFile)
        val imageDimensions = mediaStorageHelper.readImageDimensions(sourceFile)
        val sha256 = mediaStorageHelper.computeSha256(sourceFile)
        val relativePath = mediaStorageHelper.toRelativePath(sourceFile)
        val mime = job.mimeType.ifBlank { "image/jpeg" }

        // The unnamed arguments map in order to widthPx, heightPx, durationMs (null for a photo)
        // and the per-object crops.
        insertDetectedItems(
            db,
            job,
            detected,
            currency,
            highValueThreshold,
            AttachmentType.ITEM_PHOTO,
            relativePath,
            thumbnailPath,
            mime,
            sourceFile.length(),
            sha256,
            imageDimensions.first,
            imageDimensions.second,
            null,
            perObjectCrops,
        )

        // The job completes with the number of detected objects.
        db.pendingAnalysisJobDao().markCompleted(
            id = job.id,
            itemsDetectedCount = detected.size,
            rawResponseJson = rawJson,
        )
    }

    /** Loads the dedup scope and stores each detected item with its crop and the source media. */
    private suspend fun insertDetectedItems(
        db: VaultLensDatabase,
        job: PendingAnalysisJobEntity,
        detected: List<DetectedItemDto>,
        currency: String,
        highValueThreshold: Double,
        attachmentType: AttachmentType,
        relativePath: String,
        thumbnailPath: String?,
        mimeType: String,
        fileSizeBytes: Long,
        sha256: String,
        widthPx: Int? = null,
        heightPx: Int? = null,
        durationMs: Long? = null,
        perItemCrops: List<CroppedObjectResult?>,
    ) {
        // The duplicate pool holds every non-archived item from all locations and is passed on as
        // a mutable list. The currency is normalized once, and one timestamp is shared by every
        // inserted item.
        val existingNonArchived = db.itemDao().getAll().filter { it.status != ItemStatus.ARCHIVED }.toMutableList()
        insertDetectedItemsWithMedia(
            detected, existingNonArchived, job, CurrencyConfig.normalizeCode(currency), System.currentTimeMillis(), db,
            perItemCrops, attachmentType, relativePath, thumbnailPath, mimeType, fileSizeBytes, sha256,
            widthPx, heightPx, durationMs, highValueThreshold,
        )
    }

    /**
     * Runs one background serial plate OCR job.
     * 1. Checks the plate image and marks the job as analyzing
     * 2. Sends the image for analysis and prepares thumbnail, dimensions and hash
     * 3. Updates the target item, or creates a new item pending review
     * 4. Attaches the plate image and marks the job completed
     */
    private suspend fun processSerialOcrJob(
        db: VaultLensDatabase,
        job: PendingAnalysisJobEntity,
        currency: String,
        highValueThreshold: Double
    ) {
        val imageFile = mediaStorageHelper.resolveFile(job.mediaFilePath)
        // An empty file is treated the same as a missing one.
        if (!imageFile.exists() || imageFile.length() <= 0) {
            throw IllegalStateException("Serial plate image not found: ${job.mediaFilePath}")
        }

        // Progress 40 is written before the analysis request is sent.
        db.pendingAnalysisJobDao().updateJobStatus(job.id, JobStatus.ANALYZING, 40)

        val (analysis, rawJson) = geminiRepository.analyzeSerialPlate(imageFile).getOrThrow()

        val thumbnailPath = mediaStorageHelper.generateThumbnail(imageFile)
        val (width, height) = mediaStorageHelper.readImageDimensions(imageFile)
        val sha256 = mediaStorageHelper.computeSha256(imageFile)
        val relativePath = mediaStorageHelper.toRelativePath(imageFile)
        val mimeType = job.mimeType.ifBlank { "image/jpeg" }
        val now = System.currentTimeMillis()

        // The note exists only when a manufacture date was read.
        val dateCodeNote = if (analysis.manufactureDate.isNotBlank()) "Manufacture date: ${analysis.manufactureDate}" else ""

        // Handle Target Item assignment
        var targetItem = job.targetItemId?.let { db.itemDao().getById(it) }
        
        // With a target item whose row still exists, the plate data is merged into it. Otherwise a
        // new item is created, which also happens when the target id points at a deleted row.
        if (targetItem != null) {
            // Merge the plate details into the existing selected item
            val updatedNotes = buildString {
                // For example, notes "Bought used" and a date of 2019-05 give "Bought
                // used\nManufacture date: 2019-05". A second scan with the same date does not
                // append it again.
                if (targetItem.notes.isNotBlank()) append(targetItem.notes.trim())
                if (dateCodeNote.isNotBlank() && !targetItem.notes.contains(dateCodeNote)) {
                    if (isNotEmpty()) append("\n")
                    append(dateCodeNote)
                }
            }
            // The brand is filled only when empty, while the model and serial are overwritten
            // whenever the scan found a value.
            targetItem = targetItem.copy(
                brand = if (targetItem.brand.isBlank()) analysis.manufacturer else targetItem.brand,
                modelNumber = if (analysis.modelNumber.isBlank()) targetItem.modelNumber else analysis.modelNumber,
                serialNumber = if (analysis.serialNumber.isBlank()) targetItem.serialNumber else analysis.serialNumber,
                notes = updatedNotes,
                aiReasoning = if (analysis.aiReasoning.isNotBlank()) analysis.aiReasoning else targetItem.aiReasoning,
                updatedAt = now
            )
            db.itemDao().update(targetItem)

            // The plate image becomes primary only when the item has no primary image yet.
            val hasPrimaryPhoto = db.mediaAttachmentDao().getByItemId(targetItem.id).any { it.isPrimary && it.mimeType.startsWith("image/") }
            db.mediaAttachmentDao().insert(
                MediaAttachmentEntity(
                    itemId = targetItem.id,
                    attachmentType = AttachmentType.SERIAL_PLATE,
                    filePath = relativePath,
                    thumbnailPath = thumbnailPath,
                    mimeType = mimeType,
                    fileSizeBytes = imageFile.length(),
                    sha256 = sha256,
                    caption = "Serial Plate OCR",
                    isPrimary = !hasPrimaryPhoto,
                    widthPx = width,
                    heightPx = height,
                    createdAt = now
                )
            )
        } else {
            // Generate a new placeholder draft item
            val allActive = db.itemDao().getAll().filter { it.status != ItemStatus.ARCHIVED }
            // Limits duplicate matching to the job's location, plus items anywhere that carry the
            // same serial number.
            val dedupScope = filterDedupScope(allActive, job.targetLocationId, analysis.serialNumber)
            
            // For example, a blank manufacturer and type guess with model "M100" give the name
            // "M100". When all three are blank, the fixed fallback name is used.
            val candidateName = listOf(analysis.manufacturer, analysis.itemTypeGuess.ifBlank { analysis.modelNumber })
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "Identified Appliance / Device" }
                
            // A match does not block insertion. The new item is still saved, with
            // possibleDuplicateOfId pointing at the match.
            val duplicate = duplicateDetector.findDuplicate(
                candidateName = candidateName,
                candidateBrand = analysis.manufacturer,
                candidateModel = analysis.modelNumber,
                candidateSerial = analysis.serialNumber,
                existingItemsInScope = dedupScope
            )

            // The new item waits in review, with the AI confidence and reasoning copied from the
            // plate analysis.
            val newEntity = ItemEntity(
                locationId = job.targetLocationId,
                name = candidateName,
                category = analysis.itemTypeGuess.ifBlank { "Appliances & Electronics" },
                brand = analysis.manufacturer,
                modelNumber = analysis.modelNumber,
                serialNumber = analysis.serialNumber,
                quantity = 1,
                status = ItemStatus.PENDING_REVIEW,
                currency = CurrencyConfig.normalizeCode(currency),
                isHighValue = false,
                notes = dateCodeNote,
                aiConfidence = analysis.confidenceScore,
                aiReasoning = analysis.aiReasoning,
                sourceJobId = job.id,
                possibleDuplicateOfId = duplicate?.id,
                createdAt = now,
                updatedAt = now
            )
            // The flag is computed from the built entity before it is inserted, because
            // computeIsHighValue needs the whole item.
            val insertedId = db.itemDao().insert(newEntity.copy(isHighValue = computeIsHighValue(newEntity, highValueThreshold)))

            // A new item has no other images, so the plate always becomes its primary image.
            db.mediaAttachmentDao().insert(
                MediaAttachmentEntity(
                    itemId = insertedId,
                    attachmentType = AttachmentType.SERIAL_PLATE,
                    filePath = relativePath,
                    thumbnailPath = thumbnailPath,
                    mimeType = mimeType,
                    fileSizeBytes = imageFile.length(),
                    sha256 = sha256,
                    caption = "Serial Plate OCR",
                    isPrimary = true,
                    widthPx = width,
                    heightPx = height,
                    createdAt = now
                )
            )
        }

        // Conclude workflow
        db.pendingAnalysisJobDao().markCompleted(job.id, 1, rawJson)
    }

    /**
     * Same-location items, plus items anywhere that carry the same serial number; every item when
     * the job has no location.
     */
    internal fun filterDedupScope(
        items: List<ItemEntity>,
        targetLocationId: Long?,
        serialNumber: String,
    ): List<ItemEntity> {
        // Without a target location, nothing is filtered out.
        if (targetLocationId == null) return items
        // Serials are compared on their letters and digits only, so "KSM-150" matches "ksm150".
        val serial = serialNumber.filter { it.isLetterOrDigit() }
        // For location 7 and serial "AB 12", the scope holds every item in location 7 plus any
        // item elsewhere whose serial reduces to "ab12". A serial with no letters or digits
        // matches by location only.
        return items.filter {
            it.locationId == targetLocationId ||
                (serial.isNotEmpty() && it.serialNumber.filter { c -> c.isLetterOrDigit() }.equals(serial, ignoreCase = true))
        }
    }

        // ── Reports / Aggregates ──────────────────────────────────────────────

    internal fun assembleItemsWithMedia(
        items: List<ItemEntity>,
        attachments: List<MediaAttachmentEntity>,
        locations: List<LocationEntity>,
    ): List<ItemWithMedia> {
        // The grouping and maps let each item be joined with a lookup instead of a scan over all
        // rows.
        val attachmentsByItem = attachments.groupBy { it.itemId }
        val locById = locations.associateBy { it.id }
        // Memoize path resolution per distinct locationId.
        val pathCache = HashMap<Long?, String>(locations.size + 1)
        return items.map { item ->
            val path = pathCache.getOrPut(item.locationId) { resolvePath(item.locationId, locById) }
            // An item without attachments gets an empty list. The fourth argument is always null
            // here.
            ItemWithMedia(item, attachmentsByItem[item.id] ?: emptyList(), path, null)
        }
    }

    internal fun resolvePath(
        locationId: Long?,
        byId: Map<Long, LocationEntity>,
    ): String {
        // Items without a location display as "Unassigned".
        if (locationId == null) return "Unassigned"
        // The chain is root first, so Home then Kitchen renders as "Home › Kitchen". An id that
        // matches no location gives an empty chain and therefore "Unassigned".
        return buildBreadcrumb(locationId, byId)
            .joinToString(" › ", transform = LocationNameSelector)
            .ifEmpty { "Unassigned" }
    }

    internal fun buildBreadcrumb(
        locationId: Long,
        byId: Map<Long, LocationEntity>,
    ): List<LocationEntity> {
        // Walk leaf→root collecting nodes, then reverse so the list is root-first.
        // Visited-id guard defends against a malformed DB with a parent cycle.
        val chain = mutableListOf<LocationEntity>()
        val visited = HashSet<Long>()
        var curr: LocationEntity? = byId[locationId]
        // visited.add returns false on a repeat id, which ends the loop. For parents 2→3→2, the
        // chain stops after [2, 3]. A parent id missing from the map also ends it.
        while (curr != null && visited.add(curr.id)) {
            chain.add(curr)
            curr = curr.parentId?.let { byId[it] }
        }
        chain.reverse()
        return chain
    }

    private fun collectDescendantLocationIds(
        rootId: Long,
        locations: List<LocationEntity>,
    ): Set<Long> {
        // Grouping by parentId turns the flat list into a child lookup, in which root locations
        // sit under the null key.
        val childrenMap = locations.groupBy { it.parentId }
        return collectDescendantLocationIds(rootId, childrenMap)
    }

    private fun collectDescendantLocationIds(
        rootId: Long,
        childrenMap: Map<Long?, List<LocationEntity>>,
    ): Set<Long> {
        // The result always contains rootId, even when it matches no location.
        val result = mutableSetOf<Long>()
        val stack = ArrayDeque<Long>()
        stack.addLast(rootId)
        while (stack.isNotEmpty()) {
            // removeFirst makes the walk breadth first despite the name stack; the order does not
            // affect the returned set.
            val id = stack.removeFirst()
            // An id already collected is skipped, so a parent cycle cannot loop forever.
            if (!result.add(id)) continue
            childrenMap[id].orEmpty().forEach { stack.addLast(it.id) }
        }
        return result
    }

    private fun isDescendant(
        ancestorId: Long,
        candidateId: Long?,
        locations: List<LocationEntity>,
    ): Boolean {
        // A null candidate means the top level, which is never a descendant.
        if (candidateId == null) return false
        return collectDescendantLocationIds(ancestorId, locations).contains(candidateId)
    }

    /**
     * One rollup per location; the totals cover the location and all its descendants.
     */
    internal fun buildLocationRollups(
        locations: List<LocationEntity>,
        approvedItems: List<ItemEntity>,
    ): List<LocationRollup> {
        val byId = locations.associateBy { it.id }
        val childrenMap = locations.groupBy { it.parentId }
        val itemsByLocation = approvedItems.groupBy { it.locationId }
        // Each location walks its own subtree. With Home holding 2 items and its child Kitchen
        // holding 3, Home shows direct 2 and total 5, while Kitchen shows 3 and 3. Items with no
        // location appear in no rollup.
        return locations.map { location ->
            val subtreeItems = collectDescendantLocationIds(location.id, childrenMap)
                .flatMap { itemsByLocation[it].orEmpty() }
            LocationRollup(
                location = location,
                breadcrumb = buildBreadcrumb(location.id, byId),
                directItemCount = itemsByLocation[location.id].orEmpty().size,
                totalItemCount = subtreeItems.size,
                totalQuantity = subtreeItems.sumOf { it.quantity },
                totalPurchaseValue = subtreeItems.sumOf { it.totalPurchaseValue },
                totalReplacementValue = subtreeItems.sumOf { it.totalReplacementValue },
                highValueCount = subtreeItems.count { it.isHighValue },
            )
        }
    }

    internal fun computeIsHighValue(item: ItemEntity, threshold: Double): Boolean =
        item.isScheduledRider || item.totalReplacementValue >= threshold

    // ── Cleanup ───────────────────────────────────────────────────────────────

    /**
     * Deletes vault files for [candidateAttachments] that are no longer referenced by any
     * remaining media attachment or any pending analysis job.
     */
    private suspend fun cleanupOrphanedVaultFiles(candidateAttachments: List<MediaAttachmentEntity>) {
        // With nothing to check, the table reads are skipped.
        if (candidateAttachments.isEmpty()) return
        val db = currentDb()
        // Thumbnail paths count as references too, so a thumbnail shared by several rows survives.
        val remainingPaths = HashSet<String>()
        db.mediaAttachmentDao().getAll().forEach { att ->
            if (att.filePath.isNotBlank()) {
                remainingPaths.add(att.filePath)
            }
            if (!att.thumbnailPath.isNullOrBlank()) {
                remainingPaths.add(att.thumbnailPath)
            }
        }
        // Job media paths are kept, so a file that a queued job still needs is never deleted.
        db.pendingAnalysisJobDao().getAll().forEach { job ->
            if (job.mediaFilePath.isNotBlank()) {
                remainingPaths.add(job.mediaFilePath)
            }
        }
        for (att in candidateAttachments) {
            if (att.filePath.isNotBlank() && att.filePath !in remainingPaths) {
                // The helper's name indicates it deletes only paths inside the vault root; the
                // final check happens there.
                mediaStorageHelper.deleteVaultFileIfInsideRoot(att.filePath)
            }
            val thumb = att.thumbnailPath
            if (!thumb.isNullOrBlank() && thumb !in remainingPaths) {
                mediaStorageHelper.deleteVaultFileIfInsideRoot(thumb)
            }
        }
    }

    // Transient if the API says so, on any I/O failure, or if any cause in the chain is transient.
    private fun isTransientError(error: Throwable): Boolean = when (error) {
        is GeminiApiException -> error.isRetryable
        is IOException -> true
        else -> error.cause?.let { isTransientError(it) } ?: false
    }

    companion object {
        /**
         * The same unique name is used for every analysis enqueue, so all requests share one work
         * chain.
         */
        private const val ANALYSIS_WORK_NAME = "vaultlens_analysis_work"
        /**
         * Caps the number of attempts that transient errors may use before a job is marked FAILED.
         */
        private const val MAX_TRANSIENT_ATTEMPTS = 3
        private const val PRICE_REFRESH_WORK_NAME = "vaultlens_price_refresh_all"
        const val REFRESH_ALL_PRICES_WORK_NAME = "vaultlens_price_refresh_all"
        /**
         * The unique name under which the periodic backup is scheduled and cancelled.
         */
        const val SCHEDULED_BACKUP_WORK_NAME = "vaultlens_scheduled_backup"

        /**
         * Used when a video job or its stored mime type is blank.
         */
        private const val DEFAULT_VIDEO_MIME = "video/mp4"
    }
}
