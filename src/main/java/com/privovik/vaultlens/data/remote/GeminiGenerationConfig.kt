package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * responseJsonSchema constrains a JSON reply; it is only honoured with responseMimeType
 * "application/json".
 */
@Serializable
data class GeminiGenerationConfig(
    val temperature: Double? = null,
    val responseMimeType: String? = null,
    val responseJsonSchema: JsonObject? = null,
)
