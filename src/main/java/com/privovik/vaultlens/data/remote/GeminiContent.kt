package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

/**
 * One turn of a conversation: "user" when sent, "model" in replies.
 */
@Serializable
data class GeminiContent(
    val role: String? = null,
    val parts: List<GeminiPart>? = null,
)
