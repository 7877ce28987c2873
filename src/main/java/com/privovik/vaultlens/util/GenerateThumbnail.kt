/*
 * Produces a JPEG thumbnail for a video frame or an oriented, decoded image and returns its
 * relative path. It returns null when the source is missing, empty, a PDF or undecodable, or when
 * writing fails. Both bitmaps are recycled on every exit from the try block.
 */
package com.privovik.vaultlens.util

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale

suspend fun MediaStorageHelper.generateThumbnail(
    sourceFile: File,
    maxDimPx: Int = THUMBNAIL_MAX_DIM_PX,
    quality: Int = THUMBNAIL_QUALITY,
): String? = withContext(Dispatchers.IO) {
    if (!sourceFile.exists() || sourceFile.length() <= 0L) return@withContext null

    // Both values are clamped, so a requested size of 10 px becomes 64 and a quality of 5 becomes
    // 20.
    val targetDim      = maxDimPx.coerceIn(64, 2048)
    val clampedQuality = quality.coerceIn(20, 100)
    val extension      = sourceFile.extension.lowercase(Locale.US)

    // No thumbnail for PDFs
    if (extension == "pdf") return@withContext null

    val sourceBitmap = when {
        // The video check uses the lowercased extension, so "MP4" and "mp4" are treated the same.
        extension in MediaStorageHelper.VIDEO_EXTENSIONS -> extractVideoFrame(sourceFile)
        else -> decodeOrientedBitmap(sourceFile, maxDim = targetDim)
    } ?: return@withContext null

    var scaled: Bitmap? = null

    try {
        val scaledBitmap = sourceBitmap.scaleDownIfNeeded(targetDim)
        scaled = scaledBitmap
        // The file is created before compressing. If compression reports failure, the IOException
        // is caught below and the result becomes null.
        val thumbFile = createMediaFile(subDir = "thumbs", prefix = "thumb", extension = "jpg")
        thumbFile.outputStream().use { out ->
            if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, clampedQuality, out))
                throw IOException("Failed to compress thumbnail JPEG")
        }
        toRelativePath(thumbFile)
    } catch (_: Exception) {
        null
    } finally {
        val scaledToRecycle = scaled
        if (scaledToRecycle != null && scaledToRecycle !== sourceBitmap && !scaledToRecycle.isRecycled) scaledToRecycle.recycle()
        // The source bitmap is always recycled because it is only used to produce the thumbnail
        // written above.
        if (!sourceBitmap.isRecycled) sourceBitmap.recycle()
    }
}

private const val THUMBNAIL_MAX_DIM_PX = 512
private const val THUMBNAIL_QUALITY = 80
