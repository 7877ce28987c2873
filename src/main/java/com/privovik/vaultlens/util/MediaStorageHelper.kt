package com.privovik.vaultlens.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import androidx.exifinterface.media.ExifInterface
import com.privovik.vaultlens.data.remote.BoundingBox2d
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns the media vault under `filesDir/vaultlens_media`. Paths stored in the database are
 * relative to that root; [resolveFile] turns them back into files.
 */
class MediaStorageHelper(context: Context) {

    val context: Context = context.applicationContext

    private val rootDir: File
        get() = File(context.filesDir, MEDIA_DIR_NAME).apply { mkdirs() }

    /** A relative path is taken from the vault root; an absolute one is used as it is. */
    fun resolveFile(path: String): File {
        val file = File(path)
        return if (file.isAbsolute) file else File(rootDir, path)
    }

    /** Files outside the vault keep their absolute path. */
    fun toRelativePath(file: File): String {
        val root = rootDir.canonicalFile
        val target = file.canonicalFile
        return if (target.path.startsWith(root.path + File.separator)) {
            target.relativeTo(root).invariantSeparatorsPath
        } else {
            target.path
        }
    }

    /** A new, empty, uniquely named file under root/[subDir]; the directories are created. */
    fun createMediaFile(subDir: String, prefix: String, extension: String): File {
        val dir = File(rootDir, subDir).apply { mkdirs() }
        val name = "${prefix}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        return File(dir, "$name.${extension.trimStart('.')}").apply { createNewFile() }
    }

    /** The file a camera app writes a photo into; it lies under the FileProvider's files path. */
    fun createCaptureFile(): File = createMediaFile("captures", "capture", "jpg")

    fun readImageDimensions(file: File): Pair<Int?, Int?> {
        if (!file.exists()) return null to null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null to null
        // A 90 or 270 degree EXIF rotation swaps the sides, as the oriented decode does.
        return if (readRotationDegrees(file) % 180 != 0) {
            options.outHeight to options.outWidth
        } else {
            options.outWidth to options.outHeight
        }
    }

    /** Null for files that are not videos or whose duration can't be read. */
    fun readVideoDurationMs(file: File): Long? {
        if (!file.exists() || file.extension.lowercase(Locale.US) !in VIDEO_EXTENSIONS) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** Lowercase hex digest; a missing file gives an empty string. */
    fun computeSha256(file: File): String {
        if (!file.exists()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { HexByteFormatter(it) }
    }

    /** Paths that resolve outside the vault root are left alone. */
    fun deleteVaultFileIfInsideRoot(relativePath: String) {
        val target = resolveFile(relativePath).canonicalFile
        if (target.path.startsWith(rootDir.canonicalPath + File.separator) && target.isFile) {
            target.delete()
        }
    }

    fun decodeFullOrientedBitmap(file: File): Bitmap? =
        runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
            ?.let { applyOrientation(it, readRotationDegrees(file)) }

    /** Decodes with a power-of-two sample size so the longest side stays near [maxDim]. */
    fun decodeOrientedBitmap(file: File, maxDim: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDim) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return runCatching { BitmapFactory.decodeFile(file.absolutePath, options) }.getOrNull()
            ?.let { applyOrientation(it, readRotationDegrees(file)) }
    }

    /** A frame from the first second of the video, or any frame the decoder offers. */
    fun extractVideoFrame(file: File): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime()
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** Returns this same bitmap when it already fits within [maxDim]. */
    fun Bitmap.scaleDownIfNeeded(maxDim: Int): Bitmap {
        val longest = maxOf(width, height)
        if (longest <= maxDim) return this
        val scale = maxDim.toFloat() / longest
        return Bitmap.createScaledBitmap(
            this,
            (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /** Saves [bitmap] as a JPEG in the vault with its thumbnail, size and digest. */
    suspend fun saveCroppedBitmapResult(
        bitmap: Bitmap,
        fileNamePrefix: String,
        cropped: Boolean,
        timestampSec: Double?,
    ): CroppedObjectResult = withContext(Dispatchers.IO) {
        val file = createMediaFile(subDir = "crops", prefix = fileNamePrefix, extension = "jpg")
        file.outputStream().use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, CROP_JPEG_QUALITY, output)) {
                throw IOException("Failed to write cropped JPEG")
            }
        }
        CroppedObjectResult(
            relativePath = toRelativePath(file),
            thumbnailPath = generateThumbnail(file),
            fileSizeBytes = file.length(),
            sha256 = computeSha256(file),
            widthPx = bitmap.width,
            heightPx = bitmap.height,
            wasZoomCropped = cropped,
            timestampSeconds = timestampSec,
        )
    }

    private fun readRotationDegrees(file: File): Int =
        runCatching { ExifInterface(file.absolutePath).rotationDegrees }.getOrDefault(0)

    private fun applyOrientation(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    companion object {
        const val MEDIA_DIR_NAME = "vaultlens_media"
        const val CROP_PADDING_FRACTION = 0.08f
        private const val CROP_JPEG_QUALITY = 92

        val VIDEO_EXTENSIONS: Set<String> = setOf("mp4", "mov", "3gp", "webm", "mkv", "m4v")

        /**
         * [box] is normalised to 0–1000 (ymin, xmin, ymax, xmax). Each side grows by
         * [paddingFraction] of the box size, clamped to the image; null when nothing is left.
         */
        fun computePaddedCropRect(
            imageWidth: Int,
            imageHeight: Int,
            box: BoundingBox2d,
            paddingFraction: Float,
        ): CropRectPx? {
            if (imageWidth <= 0 || imageHeight <= 0) return null
            val padX = box.widthNorm * paddingFraction
            val padY = box.heightNorm * paddingFraction
            val left = ((box.xmin - padX) / 1000f * imageWidth).roundToInt().coerceIn(0, imageWidth)
            val right = ((box.xmax + padX) / 1000f * imageWidth).roundToInt().coerceIn(0, imageWidth)
            val top = ((box.ymin - padY) / 1000f * imageHeight).roundToInt().coerceIn(0, imageHeight)
            val bottom = ((box.ymax + padY) / 1000f * imageHeight).roundToInt().coerceIn(0, imageHeight)
            if (right - left <= 0 || bottom - top <= 0) return null
            return CropRectPx(left, top, right - left, bottom - top)
        }
    }
}
