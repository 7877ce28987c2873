/*
 * Restores an encrypted backup archive into the app's live database file and media directory,
 * returning the row and file counts as a Result. The archive is extracted into a fresh cache work
 * directory and checked (manifest present, SQLite header, media count) before any live file is
 * touched. The live database is then closed, and the current database and media are copied into a
 * rollback directory before the restored copies replace them. If anything fails after that point,
 * the rollback copies are put back and the error is rethrown. Both temporary directories are
 * deleted in finally blocks, whether the restore succeeds or fails.
 */
package com.privovik.vaultlens.data.backup

import com.privovik.vaultlens.data.local.VaultLensDatabase

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decrypts, restores, and verifies an encrypted Vaultlens backup archive.
 *
 * @param archiveFile    The encrypted backup archive to restore from
 * @param password       User-provided passphrase
 * @return RestoreSummary with counts on success; exception on failure
 */
suspend fun BackupManager.restoreEncryptedArchive(
    archiveFile: File,
    password: String
): Result<BackupManager.RestoreSummary> = withContext(Dispatchers.IO) {
    // Failures from require (IllegalArgumentException) and every later throw, including the
    // rethrow from the rollback path, come back to the caller as Result.failure rather than
    // propagating.
    runCatching {
        require(archiveFile.exists() && archiveFile.isFile) { "Backup archive does not exist" }
        require(password.isNotBlank()) { "Backup passphrase cannot be empty" }

        // The random UUID suffix gives each restore its own extraction directory, so a leftover
        // directory from an earlier run is never reused.
        val workDir = File(context.cacheDir, "restore_work_${UUID.randomUUID()}").apply { mkdirs() }

        try {
            // Step 1: Extract and validate ZIP structure
            extractAndValidateZip(archiveFile, password, workDir)

            // Step 2: Parse and validate manifest
            val manifestFile = File(workDir, BackupManager.MANIFEST_FILE_NAME)
            if (!manifestFile.exists()) {
                throw IllegalStateException("Backup archive is missing manifest.json")
            }
            // The manifest is used here only for formatVersion in the status message, but a decode
            // failure still aborts while the live data is untouched.
            val manifest = BackupManager.json.decodeFromString<BackupManager.BackupManifest>(manifestFile.readText())

            // Step 3: Verify SQLite magic header
            val restoredDbFile = File(workDir, DatabaseProvider.DATABASE_NAME)
            // This check runs before the live database is closed, so a bad or undecryptable
            // database file fails the restore with the current data intact.
            verifySqliteHeader(restoredDbFile)

            // Step 4: Count media files before committing
            val restoredMediaRoot = File(workDir, BackupManager.MEDIA_DIR_NAME)
            val mediaFilesCount = if (restoredMediaRoot.exists() && restoredMediaRoot.isDirectory) {
                // Only regular files are counted, at any depth; for example, media/a/1.jpg and
                // media/2.jpg give 2.
                restoredMediaRoot.walkTopDown().count { it.isFile }
            } else {
                0
            }

            // Step 5: Prepare live database paths
            val dbFile = DatabaseProvider.getDatabaseFile(context)
            dbFile.parentFile?.mkdirs()
            val mediaRoot = File(context.filesDir, BackupManager.MEDIA_DIR_NAME)

            // Create rollback directory
            val backupDir = File(context.cacheDir, "restore_rollback_${UUID.randomUUID()}")
                .apply { mkdirs() }
            val dbRollbackFile = File(backupDir, DatabaseProvider.DATABASE_NAME)
            val mediaRollbackDir = File(backupDir, BackupManager.MEDIA_DIR_NAME)

            // These flags tell the rollback whether a saved copy exists to put back, or whether
            // the live file should simply be deleted.
            var hadPreviousDb = false
            var hadPreviousMedia = false

            // From here on live files are modified, so any throwable triggers the rollback below.
            try {
                // Step 6: Close current database and back up existing files
                VaultLensDatabase.closeAndReset()

                if (dbFile.exists()) {
                    dbFile.copyTo(dbRollbackFile, overwrite = true)
                    hadPreviousDb = true
                }
                deleteSqliteCompanionFiles(dbFile)

                if (mediaRoot.exists()) {
                    mediaRoot.copyRecursively(mediaRollbackDir, overwrite = true)
                    hadPreviousMedia = true
                }

                // Step 7: Stage database and media
                val stagedDbFile = File(dbFile.parentFile, "vaultlens.db.restoring")
                // The staged copy sits in the database's own directory, so renameTo is a
                // same-directory move; if the rename fails, the code falls back to copying.
                restoredDbFile.copyTo(stagedDbFile, overwrite = true)

                // The old file is deleted first because File.renameTo can fail when the target
                // already exists.
                if (dbFile.exists() && !dbFile.delete()) {
                    throw IOException("Failed to replace existing database file")
                }
                if (!stagedDbFile.renameTo(dbFile)) {
                    stagedDbFile.copyTo(dbFile, overwrite = true)
                    stagedDbFile.delete()
                }

                // Media is replaced wholesale, so files that are not in the backup do not survive
                // the restore.
                if (mediaRoot.exists()) {
                    mediaRoot.deleteRecursively()
                }
                if (restoredMediaRoot.exists() && restoredMediaRoot.isDirectory) {
                    restoredMediaRoot.copyRecursively(mediaRoot, overwrite = true)
                } else {
                    // An empty media directory is still created when the backup carries no media.
                    mediaRoot.mkdirs()
                }

                // Step 8: Reopen database and verify restore integrity
                val reopenedDb = VaultLensDatabase.getInstance(context)
                // Reading every row both proves the restored file opens and yields the counts; a
                // failure here still rolls back.
                val finalItems = reopenedDb.itemDao().getAll().size
                val finalLocations = reopenedDb.locationDao().getAll().size
                onDatabaseReopened()

                val summary = BackupManager.RestoreSummary(
                    itemCount = finalItems.coerceAtLeast(0),
                    locationCount = finalLocations.coerceAtLeast(0),
                    mediaFilesRestored = mediaFilesCount.coerceAtLeast(0)
                )

                // Step 9: Record success and return
                securePreferences.setLastBackupResult(
                    System.currentTimeMillis(),
                    "Restored ${summary.itemCount} items & ${summary.mediaFilesRestored} media files (v${manifest.formatVersion})"
                )

                summary
            } catch (error: Throwable) {
                // Attempt rollback on failure
                runCatching { VaultLensDatabase.closeAndReset() }
                // Each rollback step runs inside runCatching, so a failing rollback cannot replace
                // the original error rethrown below.
                runCatching {
                    deleteSqliteCompanionFiles(dbFile)
                    if (hadPreviousDb && dbRollbackFile.exists()) {
                        dbRollbackFile.copyTo(dbFile, overwrite = true)
                    } else {
                        // With no database before the restore, the restored one is removed.
                        dbFile.delete()
                    }
                    if (mediaRoot.exists()) {
                        mediaRoot.deleteRecursively()
                    }
                    if (hadPreviousMedia && mediaRollbackDir.exists()) {
                        mediaRollbackDir.copyRecursively(mediaRoot, overwrite = true)
                    }
                }
                throw error
            } finally {
                // The rollback copies are discarded once the outcome is settled, whether the
                // restore succeeded or not.
                backupDir.deleteRecursively()
            }
        } finally {
            // The extracted archive is removed even when extraction or validation threw before the
            // live files were touched.
            workDir.deleteRecursively()
        }
    }
}
