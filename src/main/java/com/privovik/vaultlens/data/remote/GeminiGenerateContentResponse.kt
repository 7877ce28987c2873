package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

/**
 * A reply carries candidates, or an error object instead of them.
 */
@Serializable
data class GeminiGenerateContentResponse(
    val candidates: List<GeminiCandidate> = emptyList(),
    val error: GeminiError? = null,
)

@Serializable
data class GeminiCandidate(
    val content: GeminiContent? = null,
    val finishReason: String? = null,
    val groundingMetadata: GeminiGroundingMetadata? = null,
)

@Serializable
data class GeminiError(
    val code: Int? = null,
    val message: String? = null,
)
