package com.privovik.vaultlens.util

import android.graphics.Bitmap
import com.privovik.vaultlens.data.remote.BoundingBox2d
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One entry per box, in order; null where the box gives no crop. */
suspend fun MediaStorageHelper.cropObjectsFromImage(
    source: File,
    boundingBoxes: List<BoundingBox2d?>,
): List<CroppedObjectResult?> = withContext(Dispatchers.IO) {
    with(ImageObjectCropper(boundingBoxes, source, this@cropObjectsFromImage, MediaStorageHelper.CROP_PADDING_FRACTION)) {
        cropAll()
    }
}

// Crops each box out of the oriented source image; missing or nearly full-frame boxes yield null.
internal class ImageObjectCropper(
    private val boxes: List<BoundingBox2d?>,
    private val sourceFile: File,
    private val helper: MediaStorageHelper,
    private val paddingFraction: Float,
) {
    suspend fun CoroutineScope.cropAll(): List<CroppedObjectResult?> {
        if (boxes.isEmpty()) return emptyList()
        // Skip decoding when nothing can be cropped; the result still holds one null per box, so
        // indices line up.
        if (
            !sourceFile.exists() ||
            sourceFile.length() <= 0L ||
            boxes.none { it != null && !it.isNearlyFullFrame }
        ) {
            return List(boxes.size) { null }
        }

        val oriented =
            helper.decodeFullOrientedBitmap(sourceFile)
                ?: return List(boxes.size) { null }
        // The decoded bitmap is recycled once every box is handled, even if a crop throws.
        try {
            // Entry i of the result always corresponds to boxes[i].
            return buildList(boxes.size) {
                for (b in boxes) {
                    add(
                        if (b == null || b.isNearlyFullFrame) null else cropOne(oriented, b),
                    )
                }
            }
        } finally {
            if (!oriented.isRecycled) {
                oriented.recycle()
            }
        }
    }

    // Any failure while cropping or saving a single box yields null for that box.
    private suspend fun cropOne(
        oriented: Bitmap,
        b: BoundingBox2d,
    ): CroppedObjectResult? =
        runCatching {
            // A null rect gives null for this box.
            val rect =
                MediaStorageHelper.computePaddedCropRect(
                    oriented.width,
                    oriented.height,
                    b,
                    paddingFraction,
                ) ?: return@runCatching null
            val cropped =
                Bitmap.createBitmap(oriented, rect.x, rect.y, rect.width, rect.height)
            // The crop is recycled after saving, whether the save returns or throws. A rect that
            // spans the whole image gives the source itself, which later boxes still need.
            try {
                helper.saveCroppedBitmapResult(cropped, "crop", true, null)
            } finally {
                if (cropped !== oriented && !cropped.isRecycled) {
                    cropped.recycle()
                }
            }
        }.getOrNull()
}
