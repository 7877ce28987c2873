/*
 * Crops a fixed region from a raw frame, saves it with a thumbnail, and returns the saved file,
 * relative path and thumbnail path as a preview, or a failure for any throwable.
 */
package com.privovik.vaultlens.ui.capture

import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.util.cropAndSavePlate

import java.io.File

internal suspend fun cropSerialPlate(
    container: AppContainer,
    rawTempFile: File
): Result<CapturedPlatePreview> = try {
    // Plate region given as fractions of the captured frame
    val (croppedFile, thumbRel) = container.mediaStorageHelper.cropAndSavePlate(
        rawTempFile,
        0.08f,
        0.37f,
        0.84f,
        0.26f
    )
    val relPath = container.mediaStorageHelper.toRelativePath(croppedFile)
    Result.success(CapturedPlatePreview(
        croppedFile,
        relPath,
        thumbRel
    ))
} catch (t: Throwable) {
    Result.failure(t)
} finally {
    // Runs on success and failure alike; delete errors are ignored.
    runCatching { rawTempFile.delete() }
}
