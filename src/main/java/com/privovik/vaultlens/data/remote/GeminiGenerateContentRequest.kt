package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

/**
 * Body of models/{model}:generateContent. Null tools and config are left out of the JSON.
 */
@Serializable
data class GeminiGenerateContentRequest(
    val contents: List<GeminiContent>,
    val tools: List<GeminiTool>? = null,
    val generationConfig: GeminiGenerationConfig? = null,
)
