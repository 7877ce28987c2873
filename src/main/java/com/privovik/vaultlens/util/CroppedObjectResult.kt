/*
 * Immutable record of a cropped object's paths, size, hash and dimensions; the thumbnail path may
 * be null and the timestamp defaults to null.
 */
package com.privovik.vaultlens.util

data class CroppedObjectResult(
    val relativePath: String,
    val thumbnailPath: String?,
    val fileSizeBytes: Long,
    val sha256: String,
    val widthPx: Int,
    val heightPx: Int,
    val wasZoomCropped: Boolean,
    val timestampSeconds: Double? = null
)
