/*
 * Turns an image file into a single Base64 JPEG string with no line breaks. It decodes the image
 * with orientation applied, scales it to the clamped bound and compresses it. Unlike the thumbnail
 * path, every failure throws an IOException instead of returning null.
 */
package com.privovik.vaultlens.util

import android.graphics.Bitmap
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

suspend fun MediaStorageHelper.prepareImageBase64(
    file: File,
    maxDimension: Int,
    quality: Int,
): String = withContext(Dispatchers.IO) {

    if (!file.exists() || file.length() <= 0L)
        throw IOException("Image file does not exist: ${file.absolutePath}")

    // The bound is clamped, so 8000 becomes 4096 and 100 becomes 256. It is also passed to the
    // decoder so that large images are decoded smaller.
    val targetDim      = maxDimension.coerceIn(256, 4096)
    val clampedQuality = quality.coerceIn(30, 100)

    val decoded = decodeOrientedBitmap(file, maxDim = targetDim)
        ?: throw IOException("Failed to decode image for AI analysis: ${file.absolutePath}")

    var scaled: Bitmap? = null

    try {
        scaled = decoded.scaleDownIfNeeded(targetDim)
        val baos = ByteArrayOutputStream()
        val ok   = scaled.compress(Bitmap.CompressFormat.JPEG, clampedQuality, baos)
        if (!ok) throw IOException("Failed to compress JPEG for Base64 encoding")
        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    } finally {
        if (scaled != null && scaled !== decoded && !scaled.isRecycled) scaled.recycle()
        if (!decoded.isRecycled) decoded.recycle()
    }
}
