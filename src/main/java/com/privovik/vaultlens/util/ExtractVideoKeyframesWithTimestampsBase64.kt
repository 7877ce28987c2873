/*
 * Samples up to 16 evenly spaced frames from a video on the IO dispatcher. Each frame is scaled
 * down, JPEG-compressed and Base64-encoded, then paired with its timestamp in seconds. If an error
 * occurs, sampling stops but the frames already collected are kept. The wrapper at the end drops
 * the timestamps and uses a fixed size and quality.
 */
package com.privovik.vaultlens.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File

suspend fun MediaStorageHelper.extractVideoKeyframesWithTimestampsBase64(
    file: File,
    maxFrames: Int,
    maxDimension: Int,
    quality: Int,
): List<Pair<Double, String>> = withContext(Dispatchers.IO) {

    if (!file.exists() || file.length() <= 0L) return@withContext emptyList()

    // Each argument is clamped rather than rejected, so a request for 50 frames yields at most 16,
    // and a dimension of 100 becomes 256.
    val frameCount     = maxFrames.coerceIn(1, 16)
    val targetDim      = maxDimension.coerceIn(256, 2048)
    val clampedQuality = quality.coerceIn(40, 95)
    val retriever      = MediaMetadataRetriever()
    val results        = mutableListOf<Pair<Double, String>>()

    try {
        retriever.setDataSource(file.absolutePath)
        // If the duration metadata is missing or unparsable, the duration falls back to 0, which
        // leads to a single frame at time 0.
        val durationMs = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.coerceAtLeast(0L) ?: 0L

        // Build list of timestamps, evenly spaced between a start and an end offset
        val timestampsUs: List<Long> = when {
            durationMs <= 1_000L -> listOf(0L)
            else -> {
                // For clips longer than a second, the first frame is taken at 250 ms, or at a
                // quarter of the duration if that is earlier. Values are in microseconds.
                val safeStart = minOf(250_000L, durationMs * 1_000L / 4L)
                // The end point is 250 ms before the end, but never earlier than the midpoint.
                // Example: 10 s with 4 frames gives 250000, 3416666, 6583333 and 9750000 µs.
                val safeEnd   = ((durationMs - 250L).coerceAtLeast(durationMs / 2L)) * 1_000L
                if (frameCount == 1 || safeEnd <= safeStart) listOf(safeStart)
                else (0 until frameCount).map { i ->
                    safeStart + (safeEnd - safeStart) * i / (frameCount - 1)
                }
            }
        }

        for (ts in timestampsUs) {
            // Try the closest sync frame first, then fall back to the exact closest frame
            val raw = retriever.getFrameAtTime(ts, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime(ts, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: continue

            var scaled: Bitmap? = null
            try {
                // The finally block below recycles both bitmaps. The identity check there covers
                // the case where scaling returns raw itself.
                scaled = raw.scaleDownIfNeeded(targetDim)
                val baos   = ByteArrayOutputStream()
                val ok     = scaled.compress(Bitmap.CompressFormat.JPEG, clampedQuality, baos)

                if (ok) {
                    // The timestamp is converted from microseconds to seconds, so 250000 becomes
                    // 0.25. A failed compression simply skips that frame.
                    results += (ts / 1_000_000.0) to Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                }
            } finally {
                if (scaled != null && scaled !== raw && !scaled.isRecycled) scaled.recycle()
                if (!raw.isRecycled) raw.recycle()
            }
        }

    } catch (_: Exception) {
        // Return whatever frames were collected before the error
    } finally {
        // A failure to release the retriever is swallowed so that the collected results are still
        // returned.
        runCatching { retriever.release() }
    }

    results
}

/** The keyframes of [videoFile] as Base64 JPEGs, without their timestamps. */
suspend fun MediaStorageHelper.extractVideoFramesBase64(videoFile: File, maxFrames: Int): List<String> =
    extractVideoKeyframesWithTimestampsBase64(videoFile, maxFrames, maxDimension = 1024, quality = 78)
        .map { it.second }
