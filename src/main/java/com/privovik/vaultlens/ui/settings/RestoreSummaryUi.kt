/*
 * Immutable counts of items, locations and media files, shown after a restore.
 */
package com.privovik.vaultlens.ui.settings

data class RestoreSummaryUi(
    val itemCount: Int,
    val locationCount: Int,
    val mediaFilesRestored: Int,
)
