/*
 * Each pair of Room type converters stores a domain enum as its constant name and reads it back.
 * Every reader compares the stored string exactly, case included, against the enum's entries. A
 * string that matches none maps to a fixed fallback constant instead of throwing. So renaming or
 * removing a constant silently turns existing rows into that fallback. VaultLensDatabase registers
 * this class through @TypeConverters.
 */
package com.privovik.vaultlens.data.local

import androidx.room.TypeConverter
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.ItemCondition
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.domain.model.LocationType
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.domain.model.ThemeMode

/**
 * The class holds no state, so converter calls do not depend on each other.
 */
class VaultLensConverters {

    // ── LocationType ──────────────────────────────────────────────────────────
    @TypeConverter fun fromLocationType(value: LocationType):   String       = value.name
    /**
     * A stored value that differs only in case, such as one in lowercase, still matches nothing
     * and is read as ROOM.
     */
    @TypeConverter fun toLocationType(value: String):           LocationType = LocationType.entries.find { it.name == value } ?: LocationType.ROOM

    // ── ItemCondition ─────────────────────────────────────────────────────────
    @TypeConverter fun fromItemCondition(value: ItemCondition): String        = value.name
    /**
     * An unknown condition falls back to GOOD.
     */
    @TypeConverter fun toItemCondition(value: String):          ItemCondition = ItemCondition.entries.find { it.name == value } ?: ItemCondition.GOOD

    // ── ItemStatus ────────────────────────────────────────────────────────────
    @TypeConverter fun fromItemStatus(value: ItemStatus):       String     = value.name
    /**
     * An unknown status is read as PENDING_REVIEW rather than any other status.
     */
    @TypeConverter fun toItemStatus(value: String):             ItemStatus = ItemStatus.entries.find { it.name == value } ?: ItemStatus.PENDING_REVIEW

    // ── AttachmentType ────────────────────────────────────────────────────────
    @TypeConverter fun fromAttachmentType(value: AttachmentType): String         = value.name
    /**
     * An unreadable attachment type becomes ITEM_PHOTO.
     */
    @TypeConverter fun toAttachmentType(value: String):           AttachmentType = AttachmentType.entries.find { it.name == value } ?: AttachmentType.ITEM_PHOTO

    // ── AnalysisJobType ───────────────────────────────────────────────────────
    @TypeConverter fun fromAnalysisJobType(value: AnalysisJobType):  String          = value.name
    /**
     * An unrecognised job type is read as PHOTO_SCAN.
     */
    @TypeConverter fun toAnalysisJobType(value: String):             AnalysisJobType = AnalysisJobType.entries.find { it.name == value } ?: AnalysisJobType.PHOTO_SCAN

    // ── JobStatus ─────────────────────────────────────────────────────────────
    @TypeConverter fun fromJobStatus(value: JobStatus):  String    = value.name
    /**
     * An unrecognised status becomes QUEUED, the same value new PendingAnalysisJobEntity rows get
     * by default.
     */
    @TypeConverter fun toJobStatus(value: String):       JobStatus = JobStatus.entries.find { it.name == value } ?: JobStatus.QUEUED

    // ── ThemeMode ─────────────────────────────────────────────────────────────
    @TypeConverter fun fromThemeMode(value: ThemeMode):   String    = value.name
    /**
     * An unknown theme is read as SYSTEM.
     */
    @TypeConverter fun toThemeMode(value: String):        ThemeMode = ThemeMode.entries.find { it.name == value } ?: ThemeMode.SYSTEM

    // ── BackupFrequency ───────────────────────────────────────────────────────
    @TypeConverter fun fromBackupFrequency(value: BackupFrequency):   String          = value.name
    /**
     * An unrecognised frequency becomes OFF.
     */
    @TypeConverter fun toBackupFrequency(value: String):              BackupFrequency  = BackupFrequency.entries.find { it.name == value } ?: BackupFrequency.OFF

    // ── RemoteSyncType ────────────────────────────────────────────────────────
    @TypeConverter fun fromRemoteSyncType(value: RemoteSyncType):  String         = value.name
    /**
     * An unknown sync type is read as NONE.
     */
    @TypeConverter fun toRemoteSyncType(value: String):            RemoteSyncType = RemoteSyncType.entries.find { it.name == value } ?: RemoteSyncType.NONE
}
