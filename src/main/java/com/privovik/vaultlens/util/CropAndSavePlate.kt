/*
 * Crops a rectangle, given as fractions of the image, out of an image file and saves it as a JPEG
 * under the plates folder, returning the new file with a thumbnail path. It decodes the oriented
 * bitmap, clamps the fractions to pixel bounds, writes at quality 95 and recycles both bitmaps in
 * finally before asking generateThumbnail for the thumbnail.
 */
package com.privovik.vaultlens.util

import android.graphics.Bitmap

import java.io.File
import java.io.IOException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MediaStorageHelper.cropAndSavePlate(
    fullImage: File,
    cropLeftNorm: Float,
    cropTopNorm: Float,
    cropWidthNorm: Float,
    cropHeightNorm: Float,
): Pair<File, String?> = withContext(Dispatchers.IO) {
    if (!fullImage.exists() || fullImage.length() <= 0L) {
        throw IOException("Source plate image does not exist: ${fullImage.absolutePath}")
    }

    val source = decodeFullOrientedBitmap(fullImage)
        ?: throw IOException("Unable to decode source plate image: ${fullImage.absolutePath}")
    val outputFile = createMediaFile(
        subDir = "plates",
        prefix = "plate",
        extension = "jpg",
    )

    var cropped: Bitmap? = null
    try {
        // Left and top stay at most 0.98 so the width and height upper bounds, one minus the
        // offset, never drop below the 0.02 minimum; for example, left 0.9 caps width at 0.1.
        val left = cropLeftNorm.coerceIn(0f, 0.98f)
        val top = cropTopNorm.coerceIn(0f, 0.98f)
        val width = cropWidthNorm.coerceIn(0.02f, 1f - left)
        val height = cropHeightNorm.coerceIn(0.02f, 1f - top)

        val sourceWidth = source.width
        val sourceHeight = source.height
        // For a 1000 px wide image, left 0.25 and width 0.5 give cropX 250 and cropWidth 500, and
        // the pixel bounds always keep at least one pixel.
        val cropX = (sourceWidth * left).roundToInt().coerceIn(0, (sourceWidth - 1).coerceAtLeast(0))
        val cropY = (sourceHeight * top).roundToInt().coerceIn(0, (sourceHeight - 1).coerceAtLeast(0))
        val cropWidth = (sourceWidth * width).roundToInt().coerceIn(1, (sourceWidth - cropX).coerceAtLeast(1))
        val cropHeight = (sourceHeight * height).roundToInt().coerceIn(1, (sourceHeight - cropY).coerceAtLeast(1))

        cropped = Bitmap.createBitmap(source, cropX, cropY, cropWidth, cropHeight)
        outputFile.outputStream().use { output ->
            val written = cropped.compress(Bitmap.CompressFormat.JPEG, 95, output)
            if (!written) {
                throw IOException("Failed to write cropped plate JPEG")
            }
        }
    } finally {
        // createBitmap may hand back the source itself for a full-size crop, so the identity check
        // keeps the same bitmap from being recycled twice.
        if (cropped != null && cropped !== source && !cropped.isRecycled) {
            cropped.recycle()
        }
        if (!source.isRecycled) {
            source.recycle()
        }
    }

    val thumbPath = generateThumbnail(outputFile)
    outputFile to thumbPath
}
