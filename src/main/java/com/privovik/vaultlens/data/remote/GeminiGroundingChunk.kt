/*
 * Serializable grounding entry; web is null when JSON omits it.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GeminiGroundingChunk(
    val web: GeminiWebChunk? = null,
)
