package com.privovik.vaultlens.data.backup

import android.content.Context
import com.privovik.vaultlens.data.local.VaultLensDatabase
import java.io.File

/**
 * The live Room database as backup and restore see it: the shared instance, its file on disk, and
 * a standalone copy of it for an archive.
 */
internal object DatabaseProvider {
    const val DATABASE_NAME = VaultLensDatabase.DATABASE_NAME

    fun getDatabase(context: Context): VaultLensDatabase = VaultLensDatabase.getInstance(context)

    fun getDatabaseFile(context: Context): File = context.getDatabasePath(DATABASE_NAME)

    fun closeDatabase() = VaultLensDatabase.closeAndReset()

    /**
     * Writes a complete single-file copy of the database to [dest]. VACUUM INTO (SQLite 3.27+)
     * gives a compacted, consistent copy; older SQLite gets a WAL checkpoint and a file copy.
     */
    fun createCompactedBackupSnapshot(context: Context, dest: File) {
        dest.delete()
        val database = getDatabase(context)
        runCatching {
            database.openHelper.writableDatabase.execSQL("VACUUM INTO ?", arrayOf<Any?>(dest.absolutePath))
        }.onFailure {
            dest.delete()
            database.checkpoint()
            getDatabaseFile(context).copyTo(dest, overwrite = true)
        }
    }
}
