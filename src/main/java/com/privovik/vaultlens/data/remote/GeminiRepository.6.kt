package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class GeminiRepository(
    private val securePreferences: SecurePreferences,
    private val apiService: GeminiApiService
) {

    private suspend fun executeGenerateContent(
        model: String,
        apiKey: String,
        request: GeminiGenerateContentRequest
    ): GeminiGenerateContentResponse {
        val response = try {
            apiService.generateContent(model, apiKey, request)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: IOException) {
            // Transport failures carry no HTTP code and are marked retryable.
            throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", cause = e)
        }
        if (!response.isSuccessful) {
            throw buildHttpException(response.code(), response.errorBody()?.string(), model)
        }
        return response.body()
            ?: throw GeminiApiException(response.code(), false, "Empty response body from Gemini")
    }

    private suspend fun executeGenerateContentWithSchemaFallback(
        model: String,
        apiKey: String,
        request: GeminiGenerateContentRequest
    ): GeminiGenerateContentResponse {
        val response = try {
            apiService.generateContent(model, apiKey, request)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: IOException) {
            throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", cause = e)
        }
        if (response.isSuccessful) {
            return response.body()
                ?: throw GeminiApiException(response.code(), false, "Empty response body from Gemini")
        }
        // The error body is read before branching. On the fallback path it is dropped and the
        // retry's own error is reported instead.
        val errorBody = response.errorBody()?.string()
        // A 400 on a request with a response schema is retried once without the schema.
        if (response.code() == 400 && request.generationConfig?.responseSchema != null) {
            val fallback = request.copy(
                generationConfig = request.generationConfig.copy(responseSchema = null)
            )
            return executeGenerateContent(model, apiKey, fallback)
        }
        throw buildHttpException(response.code(), errorBody, model)
    }

    private fun extractCandidateText(response: GeminiGenerateContentResponse): String {
        response.error?.let { error ->
            val retryable = error.code == 429 || (error.code ?: 0) >= 500
            throw GeminiApiException(error.code, retryable, error.message ?: "Gemini API error")
        }
        // Only the first candidate is used. Its text parts are joined with newlines and trimmed,
        // so whitespace-only output counts as empty.
        val text = response.candidates.firstOrNull()
            ?.content?.parts?.mapNotNull { it.text }?.joinToString("\n")?.trim().orEmpty()
        if (text.isBlank()) {
            val finish = response.candidates.firstOrNull()?.finishReason
            throw GeminiApiException(
                null,
                false,
                "Gemini returned empty content${finish?.let { " (finishReason=$it)" }.orEmpty()}"
            )
        }
        return text
    }

    private fun requireCredentials(): Pair<String, String> {
        val settings = securePreferences.getCurrentSettings()
        // A key that is only whitespace is treated as missing.
        val apiKey = settings.geminiApiKey.trim()
        if (apiKey.isEmpty()) {
            throw GeminiApiException(null, false, settings.getMissingAiConfigMessage())
        }
        // For example, "models/gemini-x" becomes "gemini-x". A blank name, or "models/" alone,
        // falls back to the provider's default model.
        val model = settings.modelName.trim().removePrefix("models/")
            .ifEmpty { AiProvider.GEMINI.defaultModel }
        return apiKey to model
    }

    private fun buildHttpException(
        code: Int,
        rawErrorBody: String?,
        modelName: String? = null
    ): GeminiApiException = formatGeminiHttpError(code, rawErrorBody, modelName)

    private fun parseUploadedFileInfo(json: JsonObject): GeminiUploadedFileInfo {
        // The file data may sit under a "file" key or be the object itself.
        val fileObj = json["file"] as? JsonObject ?: json
        // Absent fields become empty strings, but errorMessage stays null when there is no error
        // object.
        val nameStr = (fileObj["name"] as? JsonPrimitive)?.contentOrNull ?: ""
        val uriStr = (fileObj["uri"] as? JsonPrimitive)?.contentOrNull ?: ""
        val stateStr = (fileObj["state"] as? JsonPrimitive)?.contentOrNull ?: ""
        val errorMsg = (fileObj["error"] as? JsonObject)?.get("message")?.let { (it as? JsonPrimitive)?.contentOrNull }
        return GeminiUploadedFileInfo(
            name = nameStr,
            uri = uriStr,
            state = stateStr,
            errorMessage = errorMsg
        )
    }

    private fun normalizeFileResourceName(rawName: String): String {
        // Both "/abc" and "abc" become "files/abc", while "files/abc" stays as is. An empty name
        // gives "files/".
        val trimmed = rawName.trim().trimStart('/')
        return if (trimmed.startsWith("files/")) trimmed else "files/$trimmed"
    }

    /**
     * Locale.US keeps lowercasing stable under locales with special case rules. Any unlisted or
     * missing extension is sent as video/mp4.
     */
    private fun resolveVideoMimeType(file: File): String = when (file.extension.lowercase(Locale.US)) {
        "mov" -> "video/quicktime"
        "3gp" -> "video/3gpp"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        else -> "video/mp4"
    }

    private fun buildVideoWalkthroughPrompt(currency: String, promptHint: String): String {
        // A blank hint adds nothing, so the prompt ends at the last instruction.
        val hint = if (promptHint.isNotBlank()) "\nUser context hint: $promptHint" else ""
        // The JSON braces are literal text. Only $currency and $hint are substituted.
        return """
            You are an expert home insurance inventory appraiser analyzing a voice-narrated video walkthrough.
            CRITICAL INSTRUCTIONS:
            1. Combine BOTH visual video frames AND spoken audio transcription. Carefully listen for spoken details such as purchase dates, purchase prices, brands, models, warranties, and items verbally described inside closed drawers, closets, boxes, or cabinets that may only be briefly shown or unopened.
            2. Track objects continuously across video frames so that panning back and forth or revisiting the same corner does NOT create duplicate entries. Consolidate repeated appearances of the same physical item into a single entry (use quantity > 1 only for identical grouped items like a set of chairs).
            3. Provide realistic current retail replacement cost estimates in $currency.
            4. For each visible item, set "timestampSeconds" to the number of seconds into the video where the item is most clearly and completely framed (or null if only mentioned verbally off-camera), and set "box_2d" to [ymin, xmin, ymax, xmax] integers normalized 0-1000 framing the item in that clearest frame (or null if off-camera).
            5. Return valid JSON matching this schema: {"items":[{"name":"","category":"","brand":"","modelNumber":"","serialNumber":"","quantity":1,"condition":"NEW|EXCELLENT|GOOD|FAIR|POOR","purchasePrice":null,"purchaseDate":"YYYY-MM-DD or null","estimatedReplacementCost":0.0,"notes":"","confidenceScore":0.85,"aiReasoning":"","timestampSeconds":null,"box_2d":null}]}.
            6. confidenceScore must be between 0.0 and 1.0. In aiReasoning, briefly explain what was observed visually and/or heard in narration.$hint
        """.trimIndent()
    }

}
