package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.util.MediaStorageHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient

class GeminiRepository(
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
    private val wireJson: Json,
    private val okHttpClient: OkHttpClient,
    internal val apiService: GeminiApiService,
    private val multiProviderAiClient: MultiProviderAiClient,
) {
    companion object {
        private const val FILE_POLL_INTERVAL_MS = 2000L
        /**
         * The trailing slash lets relative paths resolve beneath this base instead of replacing
         * its last segment.
         */
        private const val GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/"
        /**
         * Together with FILE_POLL_INTERVAL_MS, 90 attempts at 2 s each give 180 s of polling in
         * all.
         */
        private const val MAX_FILE_POLL_ATTEMPTS = 90
        /**
         * 65536 bytes is 64 KiB per chunk.
         */
        private const val UPLOAD_CHUNK_SIZE = 65536

        /**
         * Unknown keys are skipped instead of failing decoding. Null properties are left out when
         * encoding, while default values are still written.
         */
        private val companionWireJson = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
            isLenient = true
        }

        // Extracts the model name from an API error message.
        private val MODEL_IN_ERROR_REGEX = Regex("""model:\s*([a-zA-Z0-9._-]+)""")

        /**
         * Item-detection schema. The outer "items" property is an array, and the inner "items" key
         * gives the schema of each element.
         */
        private val ITEMS_RESPONSE_SCHEMA = buildJsonObject {
            put("type", "OBJECT")
            putJsonObject("properties") {
                putJsonObject("items") {
                    put("type", "ARRAY")
                    putJsonObject("items") {
                        put("type", "OBJECT")
                        putJsonObject("properties") {
                            putJsonObject("name") { put("type", "STRING") }
                            putJsonObject("category") { put("type", "STRING") }
                            putJsonObject("brand") { put("type", "STRING") }
                            putJsonObject("modelNumber") { put("type", "STRING") }
                            putJsonObject("serialNumber") { put("type", "STRING") }
                            putJsonObject("quantity") { put("type", "INTEGER") }
                            putJsonObject("condition") {
                                put("type", "STRING")
                                // Condition must be one of these five values.
                                putJsonArray("enum") {
                                    add(JsonPrimitive("NEW")); add(JsonPrimitive("EXCELLENT")); add(JsonPrimitive("GOOD")); add(JsonPrimitive("FAIR")); add(JsonPrimitive("POOR"))
                                }
                            }
                            // Fields marked nullable may come back as null instead of a value.
                            putJsonObject("purchasePrice") { put("type", "NUMBER"); put("nullable", true) }
                            putJsonObject("purchaseDate") { put("type", "STRING"); put("nullable", true) }
                            putJsonObject("estimatedReplacementCost") { put("type", "NUMBER"); put("nullable", true) }
                            putJsonObject("notes") { put("type", "STRING") }
                            putJsonObject("confidenceScore") { put("type", "NUMBER") }
                            putJsonObject("aiReasoning") { put("type", "STRING") }
                            putJsonObject("timestampSeconds") { put("type", "NUMBER"); put("nullable", true) }
                            // An integer array with no fixed length in the schema, and it may be
                            // null.
                            putJsonObject("box_2d") {
                                put("type", "ARRAY")
                                putJsonObject("items") { put("type", "INTEGER") }
                                put("nullable", true)
                            }
                        }
                        // Only these five fields must be present in each item. Every other
                        // property may be absent.
                        putJsonArray("required") {
                            add(JsonPrimitive("name")); add(JsonPrimitive("category")); add(JsonPrimitive("quantity")); add(JsonPrimitive("condition")); add(JsonPrimitive("confidenceScore"))
                        }
                    }
                }
            }
            putJsonArray("required") { add(JsonPrimitive("items")) }
        }

        private val SERIAL_PLATE_SCHEMA = buildJsonObject {
            put("type", "OBJECT")
            putJsonObject("properties") {
                putJsonObject("manufacturer") { put("type", "STRING") }
                putJsonObject("modelNumber") { put("type", "STRING") }
                putJsonObject("serialNumber") { put("type", "STRING") }
                putJsonObject("manufactureDate") { put("type", "STRING") }
                putJsonObject("itemTypeGuess") { put("type", "STRING") }
                putJsonObject("confidenceScore") { put("type", "NUMBER") }
                putJsonObject("aiReasoning") { put("type", "STRING") }
            }
            // manufactureDate, itemTypeGuess and aiReasoning are not required.
            putJsonArray("required") {
                add(JsonPrimitive("manufacturer")); add(JsonPrimitive("modelNumber"))
                add(JsonPrimitive("serialNumber")); add(JsonPrimitive("confidenceScore"))
            }
        }

        private val PRICE_LOOKUP_SCHEMA = buildJsonObject {
            put("type", "OBJECT")
            putJsonObject("properties") {
                putJsonObject("estimatedReplacementCost") { put("type", "NUMBER") }
                putJsonObject("currency") { put("type", "STRING") }
                // sourceUrl is neither required nor non-null.
                putJsonObject("sourceUrl") { put("type", "STRING"); put("nullable", true) }
                putJsonObject("reasoning") { put("type", "STRING") }
            }
            putJsonArray("required") {
                add(JsonPrimitive("estimatedReplacementCost"))
                add(JsonPrimitive("currency"))
                add(JsonPrimitive("reasoning"))
            }
        }
    }
}
