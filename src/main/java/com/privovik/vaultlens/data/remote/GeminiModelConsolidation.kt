package com.privovik.vaultlens.data.remote

/**
 * Model ids as the generateContent path takes them: "models/gemini-x" and " gemini-x " both give
 * "gemini-x".
 */
object GeminiModelConsolidation {
    fun canonicalModelId(id: String): String = id.trim().removePrefix("models/").trim()
}
