/*
 * Serializable request body that nests one file-metadata object under the property name file.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GeminiUploadStartRequest(
    val file: GeminiUploadStartFileMeta,
)
