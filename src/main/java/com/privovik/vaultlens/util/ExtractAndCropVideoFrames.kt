/*
 * Pulls one still frame per target out of a video and, when the target's box is not nearly the
 * full frame, crops it with padding before passing the bitmap to saveCroppedBitmapResult. One
 * MediaMetadataRetriever is opened, shared by every target and released at the end. The returned
 * list matches targets by index, and any target that cannot be served yields null at its position.
 */
package com.privovik.vaultlens.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.privovik.vaultlens.data.remote.BoundingBox2d
import java.io.File

internal suspend fun MediaStorageHelper.extractAndCropVideoFrames(
    targets: List<Pair<Double?, BoundingBox2d?>>,
    videoFile: File,
    paddingFraction: Float = MediaStorageHelper.CROP_PADDING_FRACTION,
): List<CroppedObjectResult?> {
    if (targets.isEmpty()) return emptyList()
    // A missing or empty file, or targets with no data at all, return one null per target without
    // opening the retriever.
    if (!videoFile.exists() || videoFile.length() <= 0L || targets.all { it.first == null && it.second == null }) {
        return targets.map { null }
    }
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(videoFile.absolutePath)
        // An unreadable duration becomes 0, which turns off the upper clamp below.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.coerceAtLeast(0L)
            ?: 0L
        targets.map { (timestampSec, boundingBox2d) ->
            if (timestampSec == null && boundingBox2d == null) {
                return@map null
            }
            runCatching {
                val maxDurationSec = (durationMs / 1000.0).coerceAtLeast(0.0)
                val requestedTimestampSec = when {
                    timestampSec != null -> timestampSec
                    // Without a timestamp the midpoint is used, so a 10000 ms video gives 5.0 s.
                    durationMs > 0L -> (durationMs / 2000.0)
                    else -> 0.0
                }
                val safeTimestampSec = if (maxDurationSec > 0.0) {
                    // A request of 12.5 s in a 10000 ms video is clamped to 10.0 s.
                    requestedTimestampSec.coerceIn(0.0, maxDurationSec)
                } else {
                    requestedTimestampSec.coerceAtLeast(0.0)
                }
                val safeTimestampUs = (safeTimestampSec * 1_000_000.0).toLong().coerceAtLeast(0L)
                // Tries the exact frame, then the nearest sync frame, then the default frame; if
                // all are null, the target yields null.
                val frame = retriever.getFrameAtTime(
                    safeTimestampUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                ) ?: retriever.getFrameAtTime(
                    safeTimestampUs,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                ) ?: retriever.getFrameAtTime() ?: return@runCatching null
                try {
                    // A null box, or one that is nearly the full frame, keeps the whole frame.
                    val cropRect = if (boundingBox2d?.isNearlyFullFrame == false) {
                        MediaStorageHelper.computePaddedCropRect(frame.width, frame.height, boundingBox2d, paddingFraction)
                    } else {
                        null
                    }
                    val croppedBitmap = cropRect?.let {
                        Bitmap.createBitmap(frame, it.x, it.y, it.width, it.height)
                    }
                    try {
                        (croppedBitmap ?: frame).let { bitmap ->
                            saveCroppedBitmapResult(
                                bitmap = bitmap,
                                fileNamePrefix = "vidcrop",
                                cropped = croppedBitmap != null,
                                timestampSec = safeTimestampSec,
                            )
                        }
                    } finally {
                        // Only the crop is freed here; the outer finally frees the frame even if
                        // saving throws.
                        if (croppedBitmap != null && !croppedBitmap.isRecycled) {
                            croppedBitmap.recycle()
                        }
                    }
                } finally {
                    if (!frame.isRecycled) {
                        frame.recycle()
                    }
                }
            }.getOrNull()
        }
    } catch (e: Exception) {
        // A failure outside the per-target runCatching, such as in setDataSource, nulls every
        // target.
        targets.map { null }
    } finally {
        runCatching { retriever.release() }
    }
}
