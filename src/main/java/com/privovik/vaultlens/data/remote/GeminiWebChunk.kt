/*
 * Serializable web source whose URI and title both default to null when the input omits them.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GeminiWebChunk(
    val uri: String? = null,
    val title: String? = null,
)
