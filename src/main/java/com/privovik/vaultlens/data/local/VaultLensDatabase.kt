package com.privovik.vaultlens.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import java.io.IOException

@Database(
    entities = [
        LocationEntity::class,
        ItemEntity::class,
        MediaAttachmentEntity::class,
        PendingAnalysisJobEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
@TypeConverters(VaultLensConverters::class)
abstract class VaultLensDatabase : RoomDatabase() {

    abstract fun locationDao(): LocationDao
    abstract fun itemDao(): ItemDao
    abstract fun mediaAttachmentDao(): MediaAttachmentDao
    abstract fun pendingAnalysisJobDao(): PendingAnalysisJobDao
    abstract fun vaultDao(): VaultDao

    /**
     * Merges all WAL pages into the main database file.
     * Call before any file-copy backup to ensure the .db file is complete.
     */
    fun checkpoint() {
        openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").use { cursor ->
            cursor.moveToFirst()
        }
    }

    companion object {
        const val DATABASE_NAME = "vaultlens.db"

        @Volatile private var instance: VaultLensDatabase? = null

        /**
         * Returns the shared database instance, creating it on first use.
         */
        fun getInstance(context: Context): VaultLensDatabase =
            instance ?: synchronized(this) {
                // Checking again inside the lock stops two threads that both saw null from
                // building two databases. The application context avoids holding on to an
                // activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    VaultLensDatabase::class.java,
                    DATABASE_NAME,
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .build()
                    .also { instance = it }
            }

        /**
         * Checkpoints the current instance, if any.
         * Silently no-ops if the database has not been opened yet.
         */
        fun checkpoint() {
            instance?.checkpoint()
        }

        /**
         * Checkpoints, closes, and clears the singleton.
         *
         * After calling this, the next [getInstance] call creates a fresh database.
         */
        @Throws(IOException::class)
        fun closeAndReset() {
            synchronized(this) {
                val db = instance
                if (db != null) {
                    // A checkpoint failure is swallowed so that the close and the reset still
                    // happen.
                    runCatching { db.checkpoint() }      // must run while open
                    if (db.isOpen) db.close()
                }
                // The instance is cleared even when the close was skipped, so the next getInstance
                // always builds a new one.
                instance = null
            }
        }
    }
}
