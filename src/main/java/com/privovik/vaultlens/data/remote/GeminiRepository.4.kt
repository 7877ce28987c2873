package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.util.MediaStorageHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Routes each call by the AI provider in the current settings: Gemini is called directly here, and
 * every other provider goes through multiProviderAiClient.
 */
class GeminiRepository(
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
    private val multiProviderAiClient: MultiProviderAiClient
) {

    suspend fun analyzePhotoScan(
        imageFile: File,
        currency: String,
        promptHint: String = ""
    ): Result<Pair<List<DetectedItemDto>, String>> = withContext(Dispatchers.IO) {
        // Settings are read on every call, so a provider change applies to the next scan without
        // rebuilding this repository.
        val settings = securePreferences.getCurrentSettings()
        // The currency is normalized once so the prompt and the parser use the same code.
        val safeCurrency = CurrencyConfig.normalizeCode(currency)
        // Other providers get the same prompt but run through the multi-provider client.
        if (settings.aiProvider != AiProvider.GEMINI) {
            // This returns straight out of withContext, so this Result is passed back as-is and
            // never goes through the runCatching below.
            return@withContext multiProviderAiClient.analyzePhotoScan(
                settings,
                imageFile,
                buildPhotoScanPrompt(safeCurrency, promptHint),
                safeCurrency
            )
        }
        // Anything thrown in this block, including the missing-file and credential errors, comes
        // back as Result.failure instead of propagating.
        runCatching {
            val (apiKey, model) = requireCredentials()
            // Rejects zero-length files as well as missing ones before any encoding is attempted.
            if (!imageFile.exists() || imageFile.length() <= 0L) {
                throw GeminiApiException(null, false, "Photo file missing: ${imageFile.absolutePath}")
            }
            val imageBase64 = mediaStorageHelper.prepareImageBase64(
                imageFile,
                1600,
                85
            )
            val prompt = buildPhotoScanPrompt(safeCurrency, promptHint)
            val request = GeminiGenerateContentRequest(
                contents = listOf(
                    GeminiContent(
                        role = "user",
                        parts = listOf(
                            GeminiPart(
                                inlineData = GeminiInlineData(
                                    mimeType = "image/jpeg",
                                    data = imageBase64
                                )
                            ),
                            GeminiPart(text = prompt)
                        )
                    )
                ),
                generationConfig = GeminiGenerationConfig(
                    temperature = 0.2,
                    responseMimeType = "application/json",
                    responseJsonSchema = ITEMS_RESPONSE_SCHEMA
                )
            )
            val response = executeGenerateContentWithSchemaFallback(model, apiKey, request)
            val responseText = extractCandidateText(response)
            val items = GeminiJsonParser.parseDetectedItems(responseText, safeCurrency)
            // The raw response text is returned alongside the parsed items.
            items to responseText
        }
    }

    suspend fun analyzeSerialPlate(plateFile: File): Result<Pair<SerialPlateResult, String>> = withContext(Dispatchers.IO) {
        val settings = securePreferences.getCurrentSettings()
        if (settings.aiProvider != AiProvider.GEMINI) {
            return@withContext multiProviderAiClient.analyzeSerialPlate(
                settings,
                plateFile,
                buildSerialPlatePrompt()
            )
        }
        runCatching {
            val (apiKey, model) = requireCredentials()
            if (!plateFile.exists() || plateFile.length() <= 0L) {
                throw GeminiApiException(null, false, "Serial plate image missing: ${plateFile.absolutePath}")
            }
            val imageBase64 = mediaStorageHelper.prepareImageBase64(
                plateFile,
                1600,
                90
            )
            val request = GeminiGenerateContentRequest(
                contents = listOf(
                    GeminiContent(
                        role = "user",
                        parts = listOf(
                            GeminiPart(
                                inlineData = GeminiInlineData(
                                    mimeType = "image/jpeg",
                                    data = imageBase64
                                )
                            ),
                            GeminiPart(text = buildSerialPlatePrompt())
                        )
                    )
                ),
                generationConfig = GeminiGenerationConfig(
                    temperature = 0.1,
                    responseMimeType = "application/json",
                    responseJsonSchema = SERIAL_PLATE_SCHEMA
                )
            )
            val response = executeGenerateContentWithSchemaFallback(model, apiKey, request)
            val responseText = extractCandidateText(response)
            // A null parse becomes a failure, so a success always carries a parsed plate.
            val parsed = GeminiJsonParser.parseSerialPlate(responseText)
                ?: throw GeminiApiException(
                    null,
                    false,
                    "Unable to extract serial/model plate fields from Gemini response"
                )
            parsed to responseText
        }
    }

}
