/*
 * Copies a local encrypted zip into a user-chosen Storage Access Framework folder, running on the
 * IO dispatcher and turning any thrown failure into Result.failure. Both public calls first go
 * through resolveWritableTree, which parses the stored URI string and checks that it names an
 * existing, writable directory. Uploading then picks a timestamped name, creates the document,
 * streams the bytes through the ContentResolver and returns a readable summary.
 */
package com.privovik.vaultlens.data.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.privovik.vaultlens.domain.model.Formatters
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SafBackupProvider(
    private val context: Context,
    private val treeUriString: String,
) : BackupProvider {
    companion object {
        private const val BUFFER_SIZE = 64 * 1024
        private val FILE_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US)
    }

    override val name: String = "SAF Folder"

    override suspend fun uploadBackup(encryptedZip: File): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Checked before any SAF work, so a missing archive never leaves an empty document
            // behind.
            require(encryptedZip.exists() && encryptedZip.isFile) {
                "Backup archive does not exist: ${encryptedZip.name}"
            }

            val treeDoc = resolveWritableTree()
            // The stamp has one-second resolution, so two uploads in the same second produce the
            // same stampedName.
            val timestamp = FILE_TIMESTAMP_FORMAT.format(Instant.now().atZone(ZoneId.systemDefault()))
            val stampedName = "VaultLens_Backup_$timestamp.zip"

            // On a name clash, append the millisecond part of the current time.
            val uniqueName = if (treeDoc.findFile(stampedName) == null) {
                stampedName
            } else {
                "VaultLens_Backup_${timestamp}_${System.currentTimeMillis() % 1_000}.zip"
            }

            // On a clash the suffix is the unpadded millisecond remainder, so a clock ending in
            // 042 yields _42. createFile returns null when the provider refuses.
            val outputDoc = treeDoc.createFile("application/zip", uniqueName)
                ?: throw IOException("Unable to create $uniqueName in selected SAF folder")

            // copyTo returns a non-null count, so the elvis fires only when openOutputStream
            // yields null; use closes both streams even if copying fails.
            context.contentResolver.openOutputStream(outputDoc.uri)?.use { out ->
                encryptedZip.inputStream().use { input ->
                    input.copyTo(out, bufferSize = BUFFER_SIZE)
                }
            } ?: throw IOException("ContentResolver could not open output stream for ${outputDoc.uri}")

            val folderName = treeDoc.name?.takeIf { it.isNotBlank() } ?: "SAF folder"
            val outputName = outputDoc.name ?: uniqueName
            "Uploaded $outputName (${Formatters.formatFileSize(encryptedZip.length())}) to $folderName"
        }
    }

    override suspend fun testConnection(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val treeDoc = resolveWritableTree()
            treeDoc.listFiles()
            // Falls back to the raw URI string when the provider reports no usable display name.
            val folderName = treeDoc.name?.takeIf { it.isNotBlank() } ?: treeUriString
            "Writable SAF folder ready: $folderName"
        }
    }

    @Throws(IOException::class)
    private fun resolveWritableTree(): DocumentFile {
        // Whitespace-only input counts as no folder selected and fails through require.
        val trimmed = treeUriString.trim()
        require(trimmed.isNotEmpty()) { "No SAF backup folder selected" }

        val treeUri = Uri.parse(trimmed)
        val treeDoc = DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IOException("Invalid or inaccessible SAF folder URI")

        if (!treeDoc.exists() || !treeDoc.isDirectory) {
            throw IOException("Selected SAF location does not exist or is not a folder")
        }

        // Reported as SecurityException rather than IOException; runCatching in both callers wraps
        // either one.
        if (!treeDoc.canWrite()) {
            throw SecurityException("Write permission missing for selected SAF folder")
        }

        return treeDoc
    }
}
