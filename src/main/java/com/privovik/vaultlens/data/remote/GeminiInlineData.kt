/*
 * Serializable inline payload of MIME type and data; both fields required.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GeminiInlineData(
    val mimeType: String,
    val data: String,
)
