package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.CurrencyConfig
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Sends item price lookups to the configured AI provider and returns the outcome as a Result, not
 * by throwing.
 */
class GeminiRepository(
    private val securePreferences: SecurePreferences,
    private val apiService: GeminiApiService = NetworkModule.apiService,
    private val multiProviderAiClient: MultiProviderAiClient = MultiProviderAiClient()
) {
    /**
     * ignoreUnknownKeys lets responses with extra fields still decode. encodeDefaults keeps
     * default-valued request fields in the JSON that is sent.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Looks up a grounded replacement cost for the item. Non-Gemini providers are delegated to
    // the multi-provider client; Gemini falls back to a plain request when the first is rejected.
    suspend fun lookupReplacementPrice(
        item: ItemEntity,
        currency: String
    ): Result<PriceLookupResult> = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        // Normalized once so the prompt, the parser and the other provider all see the same code.
        val safeCurrency = CurrencyConfig.normalizeCode(currency)

        // Other providers get the same prompt and normalized code. Their Result is returned as is,
        // outside the runCatching below.
        if (settings.aiProvider != AiProvider.GEMINI) {
            return@withContext multiProviderAiClient.lookupReplacementPrice(
                settings = settings,
                item = item,
                currencyCode = safeCurrency,
                instructions = buildPriceLookupPrompt(item, safeCurrency)
            )
        }

        // Every exception thrown in this block, credential errors included, comes back as
        // Result.failure rather than being thrown.
        runCatching {
            val (apiKey, modelName) = requireCredentials()
            val prompt = buildPriceLookupPrompt(item, safeCurrency)
            // An empty object is all that is needed to turn on the Google Search tool.
            val tools = listOf(GeminiTool(googleSearch = JsonObject(emptyMap())))

            val request = GeminiGenerateContentRequest(
                contents = listOf(
                    GeminiContent(
                        role = "user",
                        parts = listOf(GeminiPart(text = prompt))
                    )
                ),
                tools = tools,
                generationConfig = GeminiGenerationConfig(
                    temperature = 0.2,
                    responseMimeType = "application/json",
                    responseJsonSchema = PRICE_LOOKUP_SCHEMA
                )
            )

            val primaryResponse = try {
                apiService.generateContent(modelName, apiKey, request)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // Transport failures have no HTTP code and are marked retryable, unlike the HTTP
                // and parse failures below.
                throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", e)
            }

            // If the model rejects the forced JSON schema (400/404), keep googleSearch enabled
            // and retry without any forced JSON config.
            val response = if (primaryResponse.isSuccessful) {
                // A successful status with no body is treated as a non-retryable failure, not an
                // empty result.
                primaryResponse.body()
                    ?: throw GeminiApiException(
                        httpCode = primaryResponse.code(),
                        isRetryable = false,
                        message = "Empty response body from Gemini"
                    )
            } else if (primaryResponse.code() == 400 || primaryResponse.code() == 404) {
                // Same contents, tools and temperature, but no responseMimeType or schema. This is
                // the only retry, and only for 400 or 404.
                val fallbackRequest = GeminiGenerateContentRequest(
                    contents = request.contents,
                    tools = tools,
                    generationConfig = GeminiGenerationConfig(temperature = 0.2)
                )
                executeGenerateContent(modelName, apiKey, fallbackRequest)
            } else {
                // Any other status fails at once. The error body is read here because it can only
                // be consumed once.
                throw buildHttpException(
                    code = primaryResponse.code(),
                    rawErrorBody = primaryResponse.errorBody()?.string(),
                    modelName = modelName
                )
            }

            val rawText = extractCandidateText(response)
            // Web URIs are gathered from every candidate's grounding chunks. Chunks without a web
            // URI are skipped, and duplicates are kept.
            val sources = response.candidates
                .flatMap { candidate ->
                    candidate.groundingMetadata?.groundingChunks.orEmpty()
                }
                .mapNotNull { chunk -> chunk.web?.uri }

            // A null parse result becomes a failure, so success always carries a parsed price.
            GeminiJsonParser.parsePriceLookup(
                rawText = rawText,
                currency = safeCurrency,
                sources = sources
            ) ?: throw GeminiApiException(
                httpCode = null,
                isRetryable = false,
                message = "Gemini returned grounding data without a valid replacement cost"
            )
        }
    }

    companion object {
        private const val MAX_MEDIA_REFS = 36

        private val INVENTORY_SCHEMA: JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            put(
                "properties",
                buildJsonObject {
                    put("items", buildJsonObject {
                        put("type", JsonPrimitive("array"))
                        // Caps a single response at 40 detected items.
                        put("maxItems", JsonPrimitive(40))
                        put("items", buildJsonObject {
                            put("type", JsonPrimitive("object"))
                            put(
                                "properties",
                                buildJsonObject {
                                    put("name", buildJsonObject { put("type", JsonPrimitive("string")) })
                                    put("description", buildJsonObject { put("type", JsonPrimitive("string")) })
                                    put("likelyCategory", buildJsonObject { put("type", JsonPrimitive("string")) })
                                    put("brand", buildJsonObject { put("type", JsonPrimitive("string")) })
                                    put("model", buildJsonObject { put("type", JsonPrimitive("string")) })
                                    put("serialNumberOrModelNumber", buildJsonObject { put("type", JsonPrimitive("string")) })
                                    put("confidence", buildJsonObject { put("type", JsonPrimitive("string")) })
                                    put(
                                        "supportedImageUris",
                                        buildJsonObject {
                                            put("type", JsonPrimitive("array"))
                                            put("items", buildJsonObject { put("type", JsonPrimitive("string")) })
                                        }
                                    )
                                    // Left out of "required" below, so parsed items may lack an
                                    // orientation.
                                    put(
                                        "recommendedOrientation",
                                        buildJsonObject {
                                            put("type", JsonPrimitive("string"))
                                            put(
                                                "enum",
                                                buildJsonArray {
                                                    add(JsonPrimitive("landscape"))
                                                    add(JsonPrimitive("portrait"))
                                                }
                                            )
                                        }
                                    )
                                }
                            )
                            // Every listed property except recommendedOrientation must be present
                            // in each item.
                            put(
                                "required",
                                buildJsonArray {
                                    add(JsonPrimitive("name"))
                                    add(JsonPrimitive("description"))
                                    add(JsonPrimitive("likelyCategory"))
                                    add(JsonPrimitive("brand"))
                                    add(JsonPrimitive("model"))
                                    add(JsonPrimitive("serialNumberOrModelNumber"))
                                    add(JsonPrimitive("confidence"))
                                    add(JsonPrimitive("supportedImageUris"))
                                }
                            )
                        })
                    })
                }
            )
            put("required", buildJsonArray { add(JsonPrimitive("items")) })
        }

        private val PRICE_LOOKUP_SCHEMA: JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            put(
                "properties",
                buildJsonObject {
                    put("currencyCode", buildJsonObject { put("type", JsonPrimitive("string")) })
                    // Declared as a JSON number, so the price arrives without currency symbols or
                    // formatting.
                    put("estimatedReplacementPrice", buildJsonObject { put("type", JsonPrimitive("number")) })
                    put("confidence", buildJsonObject { put("type", JsonPrimitive("string")) })
                    put("explanation", buildJsonObject { put("type", JsonPrimitive("string")) })
                    put(
                        "searchQueries",
                        buildJsonObject {
                            put("type", JsonPrimitive("array"))
                            put("items", buildJsonObject { put("type", JsonPrimitive("string")) })
                        }
                    )
                }
            )
            // searchQueries is optional, while the other four fields must always be returned.
            put(
                "required",
                buildJsonArray {
                    add(JsonPrimitive("currencyCode"))
                    add(JsonPrimitive("estimatedReplacementPrice"))
                    add(JsonPrimitive("confidence"))
                    add(JsonPrimitive("explanation"))
                }
            )
        }
    }
}
