/*
 * Carries a file to share, its MIME type and the share chooser's title.
 */
package com.privovik.vaultlens.ui.settings

import java.io.File

data class ShareFileRequest(
    val file: File,
    val mimeType: String,
    val chooserTitle: String
)
