/*
 * Bundles a captured plate's cropped image file with its relative storage path and an optional
 * thumbnail path.
 */
package com.privovik.vaultlens.ui.capture

import java.io.File

internal data class CapturedPlatePreview(
    val croppedFile: File,
    val relativePath: String,
    val thumbRelativePath: String?,
)
