package com.privovik.vaultlens.util

import android.net.Uri
import android.webkit.MimeTypeMap

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies [uri] into the vault owned by this [MediaStorageHelper].
 *
 * @param extension Optional explicit extension. If blank, the helper resolves one from MIME type
 *     and falls back to `bin` when unknown.
 */
suspend fun MediaStorageHelper.copyUriToVault(
    uri: Uri,
    subDir: String,
    prefix: String,
    extension: String,
): File = withContext(Dispatchers.IO) {
    // Trimming turns ".jpg" and " jpg" into "jpg"; a blank or lone "." falls through to the MIME
    // lookup.
    val normalizedExtension = extension.trim().trimStart('.')
    val resolvedExtension = if (normalizedExtension.isNotEmpty()) {
        normalizedExtension
    } else {
        val mime = context.contentResolver.getType(uri)
        // An unknown MIME type and one with no mapped extension both end up as "bin".
        mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "bin"
    }

    val destinationFile = createMediaFile(
        subDir = subDir,
        prefix = prefix,
        extension = resolvedExtension,
    )
    // openInputStream can return null instead of throwing, so null is checked inside use.
    context.contentResolver.openInputStream(uri).use { input ->
        if (input == null) {
            throw IOException("Unable to open input stream for URI: $uri")
        }
        destinationFile.outputStream().use { output ->
            input.copyTo(output, DEFAULT_BUFFER_SIZE)
        }
    }
    destinationFile
}
