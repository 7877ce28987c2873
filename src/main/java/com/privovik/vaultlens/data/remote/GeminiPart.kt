/*
 * Serializable message part whose text, inline data and file data fields all default to null.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GeminiPart(
    val text: String? = null,
    val inlineData: GeminiInlineData? = null,
    val fileData: GeminiFileData? = null,
)
