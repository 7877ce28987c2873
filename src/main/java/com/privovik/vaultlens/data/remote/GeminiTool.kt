/*
 * Serializable tool entry whose optional raw JSON object is written under the JSON key
 * google_search.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GeminiTool(
    @SerialName("google_search")
    val googleSearch: JsonObject? = null,
)
