/*
 * Serializable file metadata whose required display name is written under the JSON key
 * display_name.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GeminiUploadStartFileMeta(
    @SerialName("display_name") val displayName: String,
)
