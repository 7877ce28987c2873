package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

/**
 * Points a part at a file uploaded through the Files API.
 */
@Serializable
data class GeminiFileData(
    val mimeType: String,
    val fileUri: String,
)
