/*
 * Builds and restores password-protected backups of the app's database and its media attachments.
 * Export stages a compacted database snapshot, a copy of the media tree and a JSON manifest in a
 * unique cache directory, then packs them into an AES-256 encrypted zip; the URI and off-site
 * paths wrap that archive and delete it once used. Restore extracts an archive into its own
 * staging directory, checks entry paths and the SQLite header, and replaces the media tree. It
 * then closes the live database, deletes its companion files and copies the restored file over it
 * before reopening. The URI export and off-site runs record their outcome through
 * setLastBackupResult.
 */
package com.privovik.vaultlens.data.backup

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.RemoteSyncType
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * onDatabaseReopened is invoked during restore after the restored file has been copied over the
 * live one, and just before the database is fetched again.
 */
class BackupManager(
    internal val context: Context,
    internal val securePreferences: SecurePreferences,
    internal val onDatabaseReopened: () -> Unit = {}
) {
    // Item and location counts are read back from the restored database after it is reopened, not
    // from the archive's manifest.
    data class RestoreSummary(
        val itemCount: Int,
        val locationCount: Int,
        val mediaFilesRestored: Int
    )

    // Serialized to manifest.json at the root of every exported archive; the restore path here
    // extracts it but does not read it.
    @Serializable
    internal data class BackupManifest(
        val formatVersion: Int = 1,
        val appVersionName: String = "",
        val createdAtMillis: Long,
        val itemCount: Int,
        val locationCount: Int,
        val mediaFileCount: Int
    )

    // Returns outputFile when one is given, otherwise the zip left in the cache directory. Any
    // throwable deletes the zip and is rethrown unchanged.
    suspend fun exportEncryptedArchive(password: String, outputFile: File? = null): File = withContext(Dispatchers.IO) {
        val appContext = context
        val stagingDir = File(appContext.cacheDir, "backup_${UUID.randomUUID()}")
        /**
         * The staging directory is created before the try block, so a failure here has nothing to
         * clean up.
         */
        if (!stagingDir.mkdirs()) {
            throw IOException("Failed to create temporary backup directory")
        }
        /**
         * Named from the local time to the second, for example vaultlens-yyyyMMdd_HHmmss.zip with
         * the fields filled in.
         */
        val zipped = File(appContext.cacheDir, "vaultlens-${LocalDateTime.now().format(FILE_TIMESTAMP_FORMAT)}.zip")
        try {
            val snapshotDb = File(stagingDir, DatabaseProvider.DATABASE_NAME)
            DatabaseProvider.createCompactedBackupSnapshot(appContext, snapshotDb)
            // Checking the snapshot before the media copy aborts the export early if the snapshot
            // is not an SQLite file.
            verifySqliteHeader(snapshotDb)

            val mediaDir = File(stagingDir, MEDIA_DIR_NAME)
            if (!mediaDir.mkdirs()) {
                throw IOException("Failed to create temporary media directory")
            }
            val mediaCount = copyAttachmentsForBackup(mediaDir)

            // The manifest's item and location counts come from a dump of the open database, while
            // its media count is the number of files just copied.
            val entities = DatabaseProvider.getDatabase(appContext).vaultDao().dumpEntitiesForBackup()
            val manifest = BackupManifest(
                formatVersion = 1,
                appVersionName = resolveAppVersionName(),
                createdAtMillis = System.currentTimeMillis(),
                itemCount = entities.items.size,
                locationCount = entities.locations.size,
                mediaFileCount = mediaCount
            )
            File(stagingDir, MANIFEST_FILE_NAME).writeText(
                json.encodeToString(BackupManifest.serializer(), manifest)
            )

            // ZipFile is closed by use, so the archive is complete before it is copied or
            // returned.
            ZipFile(zipped, password.toCharArray()).use { encryptedZip ->
                val zipParams = ZipParameters().apply {
                    isEncryptFiles = true
                    encryptionMethod = EncryptionMethod.AES
                    aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                }
                // Only top-level staging entries are visited; a null listing adds nothing.
                stagingDir.listFiles()?.forEach { file ->
                    val params = ZipParameters(zipParams).apply {
                        compressionMethod = CompressionMethod.STORE
                    }
                    if (file.isDirectory) {
                        // addFolder adds the media directory with its contents under its own name,
                        // which is where restore looks for MEDIA_DIR_NAME.
                        encryptedZip.addFolder(file, params)
                    } else {
                        encryptedZip.addFile(file, params)
                    }
                }
            }

            if (outputFile != null) {
                zipped.copyTo(outputFile, overwrite = true)
                outputFile
            } else {
                zipped
            }
        } catch (error: Throwable) {
            // A failed export leaves no partial archive behind.
            zipped.delete()
            throw error
        } finally {
            // The staging directory is always removed. A finished zip is removed only after it has
            // been copied to outputFile; with no outputFile the caller owns the returned cache file
            // and must delete it.
            stagingDir.deleteRecursively()
            if (outputFile != null) {
                zipped.delete()
            }
        }
    }

    // Errors from export or the copy become a failed Result; only a successful export is written
    // to the last backup result.
    suspend fun exportEncryptedToUri(password: String, destinationUri: Uri): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val backupFile = exportEncryptedArchive(password = password)
            try {
                // A null stream from the resolver is turned into an IOException.
                context.contentResolver.openOutputStream(destinationUri)?.use { output ->
                    backupFile.inputStream().use { input -> input.copyTo(output, bufferSize = BUFFER_SIZE) }
                } ?: throw IOException("Unable to open destination file for writing")

                // The size shown is the archive size formatted by Formatters.formatFileSize.
                val summary = "Exported encrypted backup (${Formatters.formatFileSize(backupFile.length())})"
                securePreferences.setLastBackupResult(System.currentTimeMillis(), summary)
                summary
            } finally {
                // The cache archive is deleted whether or not the copy succeeded.
                backupFile.delete()
            }
        }
    }

    // Media is replaced before the database swap, so both come from the same archive when the call
    // succeeds.
    suspend fun restoreEncryptedArchiveInPlace(file: File, password: String): Result<RestoreSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val stagingDir = File(context.cacheDir, "restore_${UUID.randomUUID()}")
            if (!stagingDir.mkdirs()) {
                throw IOException("Failed to create temporary restore directory")
            }
            try {
                // Throws SecurityException for a wrong passphrase or an entry outside stagingDir,
                // stopping the restore before any live data is touched.
                extractAndValidateZip(file, password, stagingDir)

                val sourceDb = File(stagingDir, DatabaseProvider.DATABASE_NAME)
                verifySqliteHeader(sourceDb)

                val mediaDir = File(stagingDir, MEDIA_DIR_NAME)
                // With no media directory in the archive the count is 0 and the live media tree is
                // left as it is.
                val mediaFilesRestored = if (mediaDir.exists() && mediaDir.isDirectory) {
                    restoreAttachmentsFromBackup(mediaDir).getOrThrow()
                } else {
                    0
                }

                val dbFile = DatabaseProvider.getDatabaseFile(context)
                // The database is closed before its files are touched, so no open connection
                // writes to the file being replaced.
                DatabaseProvider.closeDatabase()
                // Removing the old WAL, shared-memory and journal files keeps SQLite from applying
                // the previous database's pending state to the copied file.
                deleteSqliteCompanionFiles(dbFile)
                sourceDb.copyTo(dbFile, overwrite = true)
                onDatabaseReopened()

                val database = DatabaseProvider.getDatabase(context)
                // Counts are queried from the freshly opened restored database.
                val afterCounts = database.vaultDao().getCounts()
                AppLogStore.i(
                    "Backup",
                    "Restore complete. items=${afterCounts.itemCount}, locations=${afterCounts.locationCount}, media=$mediaFilesRestored"
                )
                RestoreSummary(
                    itemCount = afterCounts.itemCount,
                    locationCount = afterCounts.locationCount,
                    mediaFilesRestored = mediaFilesRestored
                )
            } finally {
                stagingDir.deleteRecursively()
            }
        }
    }

    // The content is first copied to a cache file because ZipFile reads from a File, not from a
    // stream.
    suspend fun restoreEncryptedFromUri(sourceUri: Uri, password: String): Result<RestoreSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val copyTarget = File(context.cacheDir, "restore_import_${UUID.randomUUID()}.zip")
            try {
                context.contentResolver.openInputStream(sourceUri)?.use { input ->
                    copyTarget.outputStream().use { output -> input.copyTo(output, bufferSize = BUFFER_SIZE) }
                } ?: throw IOException("Unable to open backup file for reading")
                // getOrThrow rethrows the inner failure so runCatching reports it as this call's
                // failure.
                restoreEncryptedArchive(copyTarget, password).getOrThrow()
            } finally {
                copyTarget.delete()
            }
        }
    }

    // A passphrase of only spaces counts as missing; any other is used exactly as stored, as a
    // restore takes it. Each early failure is saved as the last backup result before returning.
    suspend fun runOffsiteBackup(passwordOverride: String? = null): Result<String> = withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        val password = passwordOverride ?: settings.backupPassphrase
        if (password.isBlank()) {
            val failure = "Backup passphrase is required before running off-site backup"
            securePreferences.setLastBackupResult(System.currentTimeMillis(), "Failed: $failure")
            return@withContext Result.failure(IllegalArgumentException(failure))
        }

        // Providers come from settings only; a blank SAF folder string is treated as unset.
        val providers = buildConfiguredProviders(settings)
        if (providers.isEmpty()) {
            val failure = "No off-site destination configured (set a SAF folder or remote WebDAV/S3 target)"
            securePreferences.setLastBackupResult(System.currentTimeMillis(), "Failed: $failure")
            return@withContext Result.failure(IllegalStateException(failure))
        }

        var backupFile: File? = null
        try {
            backupFile = exportEncryptedArchive(password)
            val successes = mutableListOf<String>()
            val failures = mutableListOf<String>()

            // Every provider is tried even after an earlier one fails, and each outcome is
            // labelled with the provider name.
            providers.forEach { provider ->
                provider.uploadBackup(backupFile).fold(
                    onSuccess = { details -> successes += "${provider.name}: $details" },
                    onFailure = { failure -> failures += "${provider.name}: ${failure.message ?: "Upload failed"}" }
                )
            }

            // One failed upload fails the whole run; the summary lists successes first, e.g. "A:
            // ok | B: timeout" for one success and one failure.
            if (failures.isNotEmpty()) {
                val summary = (successes + failures).joinToString(" | ")
                securePreferences.setLastBackupResult(System.currentTimeMillis(), "Failed: $summary")
                Result.failure(IOException(summary))
            } else {
                val summary = successes.joinToString(" | ")
                securePreferences.setLastBackupResult(System.currentTimeMillis(), summary)
                Result.success(summary)
            }
        } catch (error: Throwable) {
            val message = error.message ?: "Backup creation failed"
            securePreferences.setLastBackupResult(System.currentTimeMillis(), "Failed: $message")
            Result.failure(error)
        } finally {
            // backupFile stays null if export threw, so nothing is deleted then.
            backupFile?.delete()
        }
    }

    suspend fun testRemoteBackupConnection(): Result<String> = withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        // Only the remote provider is tested here; the SAF folder has its own test below.
        if (settings.remoteSyncType == RemoteSyncType.NONE) {
            return@withContext Result.failure(IllegalStateException("Select WebDAV or S3 Compatible before testing remote connection"))
        }
        RemoteEndpointBackupProvider(settings).testConnection()
    }

    suspend fun testSafBackupConnection(): Result<String> = withContext(Dispatchers.IO) {
        val safUri = securePreferences.currentSettings.safBackupTreeUri
            ?: return@withContext Result.failure(IllegalStateException("No SAF folder selected"))
        SafBackupProvider(context, safUri).testConnection()
    }

    // SAF is added before the remote endpoint, which sets the order of results in the off-site
    // summary.
    private fun buildConfiguredProviders(settings: AppSettings): List<BackupProvider> {
        val providers = mutableListOf<BackupProvider>()
        val safUri = settings.safBackupTreeUri?.takeIf { it.isNotBlank() }
        if (safUri != null) {
            providers += SafBackupProvider(context, safUri)
        }
        if (settings.remoteSyncType != RemoteSyncType.NONE) {
            providers += RemoteEndpointBackupProvider(settings)
        }
        return providers
    }

    // A wrong passphrase becomes SecurityException and any other zip error an IOException carrying
    // its cause; an invalid archive throws IllegalArgumentException, which is not a ZipException
    // and passes through.
    internal fun extractAndValidateZip(archiveFile: File, password: String, extractDir: File) {
        try {
            ZipFile(archiveFile, password.toCharArray()).use { zipFile ->
                if (!zipFile.isValidZipFile) {
                    throw IllegalArgumentException("Selected file is not a valid ZIP archive")
                }
                zipFile.extractAll(extractDir.absolutePath)
            }
        } catch (exception: ZipException) {
            if (exception.type == ZipException.Type.WRONG_PASSWORD) {
                throw SecurityException("Incorrect backup passphrase")
            }
            throw IOException("Failed to decrypt backup archive: ${exception.message}", exception)
        }

        // Reject any extracted entry that resolves outside the extraction directory.
        val canonicalExtractDir = extractDir.canonicalFile
        // Canonical paths resolve ".." segments and links. Adding the separator keeps a sibling
        // such as /cache/restore_x2 from matching /cache/restore_x.
        extractDir.walkTopDown().forEach { file ->
            val canonicalPath = file.canonicalPath
            val safe = canonicalPath == canonicalExtractDir.canonicalPath ||
                canonicalPath.startsWith(canonicalExtractDir.canonicalPath + File.separator)
            if (!safe) {
                throw SecurityException("Unsafe archive path rejected: ${file.name}")
            }
        }
    }

    // The file must exist, be a regular file and be at least as long as the header before it is
    // read.
    internal fun verifySqliteHeader(dbFile: File) {
        if (!dbFile.exists() || !dbFile.isFile || dbFile.length() < SQLITE_HEADER_BYTES.size) {
            throw IllegalStateException("Backup archive does not contain a valid vaultlens.db")
        }

        val bytes = ByteArray(SQLITE_HEADER_BYTES.size)
        dbFile.inputStream().use { input ->
            val read = input.read(bytes)
            // A short read also fails the check, as does any byte that differs from the expected
            // header.
            if (read != SQLITE_HEADER_BYTES.size || !bytes.contentEquals(SQLITE_HEADER_BYTES)) {
                throw IllegalStateException("Database integrity check failed (invalid SQLite header)")
            }
        }
    }

    // Each delete ignores its result, so files that do not exist are skipped without error.
    internal fun deleteSqliteCompanionFiles(liveDbFile: File) {
        val walFile = File("${liveDbFile.absolutePath}-wal")
        val shmFile = File("${liveDbFile.absolutePath}-shm")
        val journalFile = File("${liveDbFile.absolutePath}-journal")
        walFile.delete()
        shmFile.delete()
        journalFile.delete()
    }

    // Returns 0 without copying when the live media directory is absent, leaving the staged media
    // directory empty.
    private fun copyAttachmentsForBackup(mediaDir: File): Int {
        val liveMediaRoot = File(context.filesDir, MEDIA_DIR_NAME)
        if (!liveMediaRoot.isDirectory) return 0
        liveMediaRoot.copyRecursively(mediaDir, overwrite = true)
        return mediaDir.walkTopDown().count { it.isFile }
    }

    // The live media tree is replaced by the backup's, so files the backup lacks do not survive.
    private fun restoreAttachmentsFromBackup(mediaDir: File): Result<Int> = runCatching {
        val liveMediaRoot = File(context.filesDir, MEDIA_DIR_NAME)
        liveMediaRoot.deleteRecursively()
        mediaDir.copyRecursively(liveMediaRoot, overwrite = true)
        // The returned count is the number of regular files now in the live media tree,
        // directories excluded.
        liveMediaRoot.walkTopDown().count { it.isFile }
    }

    private fun resolveAppVersionName(): String {
        return runCatching {
            // API 33 and later use the PackageInfoFlags overload; earlier versions use the
            // int-flag form. Any failure yields an empty version name.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName.orEmpty()
        }.getOrDefault("")
    }

    companion object {
        /**
         * 64 KiB, that is 65536 bytes, used for stream copies to and from content URIs.
         */
        private const val BUFFER_SIZE = 64 * 1024
        internal const val MANIFEST_FILE_NAME = "manifest.json"
        internal const val MEDIA_DIR_NAME = "vaultlens_media"
        /**
         * The 16-byte SQLite header: the 15 ASCII characters followed by a NUL byte.
         */
        private val SQLITE_HEADER_BYTES: ByteArray = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
        private val FILE_TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US)
        internal val json: Json = Json {
        }
    }
}
