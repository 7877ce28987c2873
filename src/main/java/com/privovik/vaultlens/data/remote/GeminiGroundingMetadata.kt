/*
 * Serializable grounding data; both lists default to empty when JSON omits them.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GeminiGroundingMetadata(
    val webSearchQueries: List<String> = emptyList(),
    val groundingChunks: List<GeminiGroundingChunk> = emptyList(),
)
