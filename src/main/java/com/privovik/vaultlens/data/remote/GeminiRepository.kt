/*
 * Connects the app's inventory features to the Gemini REST API: photo scans, serial plate reading,
 * video walkthrough analysis, grounded replacement price lookups, model listing and a connection
 * test. The Result-returning methods read the current settings and pass any provider other than
 * Gemini to MultiProviderAiClient. For Gemini they build a GeminiGenerateContentRequest, send it
 * through GeminiApiService, take the first candidate's text and hand it to GeminiJsonParser. A
 * second group of methods (scanPhoto, scanSerialPlate, estimateReplacementCost) takes the key,
 * model preference and budget as arguments, uploads media once through the resumable Files API,
 * calls GeminiFlashApi and decodes the cleaned JSON with wireJson. Failed HTTP responses that are
 * not retried become a GeminiApiException through formatGeminiHttpError, which sets the
 * user-facing text and the retry flag.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AvailableAiModel
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.util.MediaStorageHelper
import com.privovik.vaultlens.util.prepareImageBase64
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Decoded by scanPhoto through wireJson. Every property has a default, so a reply that leaves
 * fields out still decodes. With coerceInputValues, a null sent for a non-nullable field such as
 * quantity falls back to its default of 1.
 */
@Serializable
data class AnalyzedItemDto(
    val name: String = "",
    val category: String = "",
    val brand: String = "",
    val modelNumber: String = "",
    val serialNumber: String = "",
    val quantity: Int = 1,
    val condition: String = "GOOD",
    val purchasePrice: Double? = null,
    val purchaseDate: String? = null,
    val estimatedReplacementCost: Double = 0.0,
    val notes: String = "",
    val confidenceScore: Double = 0.8,
    val aiReasoning: String = "",
    /** Optional [ymin, xmin, ymax, xmax] normalized 0-1000, or null when the item could not be localized. */
    val box_2d: List<Double>? = null
)

/**
 * Decoded directly from the cleaned reply in scanSerialPlate. Fields the model leaves out stay
 * empty strings, and confidenceScore then defaults to 0.5.
 */
@Serializable
data class SerialPlateDto(
    val manufacturer: String = "",
    val modelNumber: String = "",
    val serialNumber: String = "",
    val manufactureDate: String = "",
    val itemTypeGuess: String = "",
    val confidenceScore: Double = 0.5,
    val aiReasoning: String = ""
)

/**
 * httpCode is null when no response arrived or the failure happened locally, and extractFirstText
 * sets it to 0. isRetryable tells callers whether trying again may succeed. For HTTP failures,
 * formatGeminiHttpError decides every flag.
 */
class GeminiApiException(
    val httpCode: Int?,
    val isRetryable: Boolean,
    message: String,
    cause: Throwable? = null,
    val isPaidTierRequired: Boolean = false,
    /** Full parsed HTTP error body (Google typically returns `error.message` here). */
    val upstreamHttpMessage: String? = ""
) : Exception(message, cause) {
    /** The names callers use for isRetryable, isPaidTierRequired and upstreamHttpMessage. */
    val isTransient: Boolean get() = isRetryable

    /**
     * The isTransient property's getter already has the JVM signature isTransient(), so this
     * function gets a different JVM name to avoid a platform declaration clash. Kotlin callers
     * pick the property or the function by call syntax.
     */
    @JvmName("transientError")
    fun isTransient(): Boolean = isRetryable

    /**
     * In this file, isPaidTierRequired is set only by the free-tier 429 branch of
     * formatGeminiHttpError.
     */
    fun isFreeTierModelBlocked(): Boolean = isPaidTierRequired

    /**
     * Empty when the exception was built without a detail. Null when formatGeminiHttpError's last
     * branch drops a detail of 260 characters or fewer, because the message already holds it.
     */
    val technicalDetail: String? get() = upstreamHttpMessage
}

/**
 * Settings are read from SecurePreferences on each call, so a change of provider, key or model
 * takes effect on the next request without rebuilding the repository.
 */
class GeminiRepository(
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
) {

    /**
     * Unknown response fields are ignored. Missing fields decode as null. Nulls or unknown enum
     * values fall back to the property default where one exists. isLenient lets the scan path
     * decode model text that is not strict JSON.
     */
    private val wireJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        isLenient = true
    }
    /**
     * The same client is handed to MultiProviderAiClient, so these timeouts apply to every
     * provider. The 180-second write limit bounds how long ProgressFileRequestBody may take to
     * stream a whole file.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
    /**
     * Both service interfaces decode through wireJson, so every Retrofit response tolerates
     * unknown keys and nulls. GEMINI_BASE_URL ends with a slash, which Retrofit requires for
     * relative endpoint paths.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(GEMINI_BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(
            wireJson.asConverterFactory("application/json; charset=UTF-8".toMediaType()),
        )
        .build()
    /**
     * apiService serves the Result-returning methods, the Files API upload, status and delete
     * calls, and the model list. api is used only by scanPhoto, scanSerialPlate and
     * estimateReplacementCost.
     */
    private val apiService = retrofit.create(GeminiApiService::class.java)
    private val api = retrofit.create(GeminiFlashApi::class.java)
    private val multiProviderAiClient = MultiProviderAiClient(okHttpClient, mediaStorageHelper)
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Maps a "path:length:lastModified" key to an uploaded file's URI. Only getOrUploadFile reads
     * or writes it, and the concurrent map lets parallel scans share it.
     */
    private val fileCache = ConcurrentHashMap<String, GeminiFileApiDto.FileUploadResponse>()


    /**
     * For Gemini, lists the models visible to the stored key and lets ModelListParsers filter them
     * by the configured tier. Other providers are listed by the multi-provider client. Gemini
     * failures come back as a failed Result rather than being thrown.
     */
    suspend fun fetchAvailableModels(): Result<List<AvailableAiModel>> = withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        when (settings.aiProvider) {
            AiProvider.GEMINI -> runCatching {
                // Only the key is used here. requireCredentials still throws, with the settings'
                // own message, when the key is blank.
                val (apiKey, _) = requireCredentials()
                // Transport failures become a GeminiApiException; cancellation passes through unchanged.
                val response = try {
                    apiService.listModels(apiKey = apiKey)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IOException) {
                    throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", e)
                }
                // errorBody().string() consumes the body, so it is read once and passed straight
                // on for parsing.
                if (!response.isSuccessful) {
                    throw buildHttpException(
                        response.code(),
                        response.errorBody()?.string(),
                    )
                }
                // The decoded body is turned back into text for the parser. A null body becomes an
                // empty string, which the parser receives as is.
                val body = response.body()?.toString().orEmpty()
                ModelListParsers.parseGeminiModelsJson(body, settings.geminiTier)
            }
            else -> multiProviderAiClient.fetchAvailableModels(settings)
        }
    }

    /**
     * Sends a fixed one-word prompt at temperature 0 and returns the round-trip time, the model
     * and the start of the reply, all wrapped in a Result.
     */
    suspend fun testConnection(): Result<ConnectionTestResult> = withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        when (settings.aiProvider) {
            AiProvider.GEMINI -> runCatching {
                val (apiKey, model) = requireCredentials()
                // nanoTime is monotonic, so a wall-clock change during the call does not distort
                // the measured latency.
                val startedAtNs = System.nanoTime()
                // Goes through executeGenerateContent, so there is no schema fallback: any non-2xx
                // status or transport error fails the test.
                val response = executeGenerateContent(
                    model = model,
                    apiKey = apiKey,
                    request = GeminiGenerateContentRequest(
                        contents = listOf(
                            GeminiContent(
                                role = "user",
                                parts = listOf(GeminiPart(text = "Reply with the single word OK.")),
                            ),
                        ),
                        generationConfig = GeminiGenerationConfig(temperature = 0.0),
                    ),
                )
                val extractedText = extractCandidateText(response).ifBlank { "Connected" }
                // Converts nanoseconds to milliseconds. A reply after 400,000 ns gives 0, which is
                // raised to 1 so the reported latency is never zero.
                val latencyMs = ((System.nanoTime() - startedAtNs) / 1_000_000L).coerceAtLeast(1L)
                // Only the first 80 characters of the reply go into the message, so a long answer
                // cannot flood the status text.
                ConnectionTestResult(
                    latencyMs = latencyMs,
                    modelName = model,
                    message = "Connected to Gemini (${settings.geminiTier.displayName}) / $model (${latencyMs}ms): ${extractedText.take(80)}",
                )
            }
            else -> multiProviderAiClient.testConnection(settings)
        }
    }


    // Uploads a video walkthrough to the Gemini file API, waits until the file is processed,
    // asks the model for detected items and deletes the uploaded file afterwards.
    // Providers other than Gemini are handled by the multi-provider client.
    suspend fun analyzeVideoWalkthrough(
        videoFile: File,
        currency: String,
        promptHint: String?,
        onUploadProgress: (Int) -> Unit
    ): Result<Pair<List<DetectedItemDto>, String>> = withContext(Dispatchers.IO) {
        // Settings are read once here for the provider check. requireCredentials reads them again
        // for the key and model.
        val settings = securePreferences.getCurrentSettings()
        // The normalized code goes into the prompt on both provider paths and is the parser's
        // default currency on the Gemini path.
        val currencyNorm = CurrencyConfig.normalizeCode(currency)
        if (settings.aiProvider != AiProvider.GEMINI) {
            return@withContext multiProviderAiClient.analyzeVideoWalkthrough(
                videoFile,
                onUploadProgress,
                settings,
                currencyNorm,
                buildVideoWalkthroughPrompt(currencyNorm, promptHint)
            )
        }

        // Everything after the provider check runs inside runCatching, so the GeminiApiExceptions
        // thrown below reach the caller as a failed Result.
        runCatching {
            val (apiKey, model) = requireCredentials()
            // Checked before any network call. A missing or zero-length file would otherwise open
            // a resumable upload announcing a length of 0.
            if (!videoFile.exists() || videoFile.length() <= 0L) {
                throw GeminiApiException(null, false, "Video file missing: ${videoFile.absolutePath}")
            }

            // Chosen from the extension. Any extension not listed, mp4 included, is sent as
            // video/mp4. The same type is used for the upload header and for the fileData part of
            // the request.
            val mimeType = resolveVideoMimeType(videoFile)
            // Stays blank until the upload has produced a file that needs to be deleted.
            var uploadedFileResourceName = ""
            // The finally block runs on success, failure and cancellation alike, so an uploaded
            // file is deleted whatever happens after the upload.
            try {
                // Progress goes 2 at the start, 5 once the upload URL is known, 5 to 75 while
                // bytes are sent, 75 to 90 while polling, 92 before generation and 100 once items
                // are parsed.
                onUploadProgress(2)

                // First step of the resumable protocol: it announces the size, MIME type and
                // display name. The reply carries the session URL in a header rather than in the
                // body.
                val startResponse = apiService.startResumableUpload(
                    apiKey = apiKey,
                    uploadLength = videoFile.length(),
                    uploadHeaderContentType = mimeType,
                    body = GeminiUploadStartRequest(file = GeminiUploadStartFileMeta(displayName = videoFile.name))
                )
                if (!startResponse.isSuccessful) {
                    throw buildHttpException(startResponse.code(), startResponse.errorBody()?.string())
                }

                // Headers are scanned with a case-insensitive name match, and a blank value counts
                // as missing, because the byte upload cannot start without a URL.
                val uploadUrl = startResponse.headers()
                    .firstOrNull { it.first.equals("X-Goog-Upload-URL", ignoreCase = true) }
                    ?.second
                    ?.takeIf { it.isNotBlank() }
                    ?: throw GeminiApiException(
                        startResponse.code(),
                        false,
                        "Gemini File API did not return X-Goog-Upload-URL"
                    )
                onUploadProgress(5)

                // Example: halfway through the bytes, fraction 0.5 gives 5 + 35 = 40. The body
                // itself only calls back when the rounded percentage moves by at least two.
                val uploadBody = ProgressFileRequestBody(
                    file = videoFile,
                    mediaType = mimeType.toMediaType(),
                    // Maps the byte upload onto the progress range before processing starts.
                    onFraction = { fraction -> onUploadProgress((5 + fraction * 70f).roundToInt()) }
                )

                // Sends the whole file in one request from offset 0. The "upload, finalize"
                // command closes the session, so the reply holds the file metadata.
                val finalizeUploadResponse = apiService.uploadResumableBytes(
                    uploadUrl = uploadUrl,
                    uploadOffset = 0L,
                    uploadCommand = "upload, finalize",
                    body = uploadBody
                )
                if (!finalizeUploadResponse.isSuccessful) {
                    throw buildHttpException(finalizeUploadResponse.code(), finalizeUploadResponse.errorBody()?.string())
                }

                // A null body is an error rather than an empty result, because without metadata
                // the file can be neither polled nor deleted.
                val uploadedFile = parseUploadedFileInfo(
                    finalizeUploadResponse.body()
                        ?: throw GeminiApiException(
                            finalizeUploadResponse.code(),
                            false,
                            "Empty upload finalize response"
                        )
                )
                if (uploadedFile.name.isBlank()) {
                    throw GeminiApiException(
                        finalizeUploadResponse.code(),
                        false,
                        "Uploaded Gemini file missing resource name"
                    )
                }
                // Set only once a name is known, so the finally block deletes only files that were
                // really created. The normalized form always starts with "files/".
                uploadedFileResourceName = normalizeFileResourceName(uploadedFile.name)

                var fileInfo = uploadedFile
                var pollAttempt = 0
                // Polls until the state is ACTIVE, ignoring case. FAILED stops at once with the
                // server's error text, or a generic message when there is none.
                while (!fileInfo.state.equals("ACTIVE", ignoreCase = true)) {
                    // Lets cancellation end the wait between polls instead of running through the
                    // remaining attempts.
                    currentCoroutineContext().ensureActive()
                    if (fileInfo.state.equals("FAILED", ignoreCase = true)) {
                        throw GeminiApiException(null, false, fileInfo.errorMessage ?: "Gemini video processing failed")
                    }
                    // At most 90 polls spaced 2 seconds apart, about three minutes plus request
                    // time, before a retryable timeout error.
                    if (pollAttempt >= MAX_FILE_POLL_ATTEMPTS) {
                        throw GeminiApiException(
                            null,
                            true,
                            "Timed out waiting for Gemini to process uploaded video"
                        )
                    }
                    delay(FILE_POLL_INTERVAL_MS)
                    pollAttempt += 1
                    // Example: poll 4 gives 75 + 4/20 × 15 = 78. From poll 20 on the value would
                    // exceed 90, so it is clamped to the range 75..90.
                    val pollProgress = 75 + ((pollAttempt.toFloat() / 20f) * 15f)
                    onUploadProgress(pollProgress.roundToInt().coerceIn(75, 90))

                    val statusResponse = apiService.getFileStatus(
                        fileName = uploadedFileResourceName,
                        apiKey = apiKey
                    )
                    if (!statusResponse.isSuccessful) {
                        throw buildHttpException(statusResponse.code(), statusResponse.errorBody()?.string())
                    }
                    // A successful status call with no body keeps the previous state and skips to
                    // the next round. The attempt counter was already raised, so the loop stays
                    // bounded.
                    fileInfo = parseUploadedFileInfo(statusResponse.body() ?: continue)
                }
                onUploadProgress(92)

                // The server's file URI is preferred. When it is blank, a URI is built from the
                // base URL and the normalized resource name.
                val fileUri = fileInfo.uri.takeIf { it.isNotBlank() }
                    ?: "${GEMINI_BASE_URL}v1beta/$uploadedFileResourceName"

                val prompt = buildVideoWalkthroughPrompt(currencyNorm, promptHint)
                // The fileData part comes before the prompt text, and the reply is requested as
                // JSON under ITEMS_RESPONSE_SCHEMA at a low temperature.
                val request = GeminiGenerateContentRequest(
                    contents = listOf(
                        GeminiContent(
                            role = "user",
                            parts = listOf(
                                GeminiPart(
                                    fileData = GeminiFileData(
                                        mimeType = mimeType,
                                        fileUri = fileUri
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

                // If the model rejects the schema with a 400, the request is sent once more
                // without it. The prompt's own inline JSON shape then guides the output.
                val response = executeGenerateContentWithSchemaFallback(model, apiKey, request)
                val text = extractCandidateText(response)
                // Returns the parsed items together with the raw reply text, so callers can keep
                // or show what the model said.
                val items = GeminiJsonParser.parseDetectedItems(text, defaultCurrency = currencyNorm)
                onUploadProgress(100)
                items to text
            } finally {
                // NonCancellable lets the delete call run after the outer coroutine was cancelled.
                // Without it, the suspend call would fail at once in a cancelled context.
                if (uploadedFileResourceName.isNotBlank()) {
                    withContext(NonCancellable) {
                        deleteUploadedFile(uploadedFileResourceName, apiKey)
                    }
                }
            }
        }
    }


    /**
     * Sends the photo inline as base64 data rather than through the Files API, so there is no
     * upload to poll or delete. Gemini failures come back as a failed Result.
     */
    suspend fun analyzePhotoScan(
        imageFile: File,
        currency: String,
        promptHint: String = ""
    ): Result<Pair<List<DetectedItemDto>, String>> = withContext(Dispatchers.IO) {
        val settings = securePreferences.getCurrentSettings()
        val safeCurrency = CurrencyConfig.normalizeCode(currency)
        // Other providers get the same prompt but run through the multi-provider client.
        if (settings.aiProvider != AiProvider.GEMINI) {
            return@withContext multiProviderAiClient.analyzePhotoScan(
                imageFile,
                settings,
                buildPhotoScanPrompt(safeCurrency, promptHint),
                safeCurrency
            )
        }
        runCatching {
            val (apiKey, model) = requireCredentials()
            // Missing or empty files fail before any image decoding or encoding starts.
            if (!imageFile.exists() || imageFile.length() <= 0L) {
                throw GeminiApiException(null, false, "Photo file missing: ${imageFile.absolutePath}")
            }
            // The encoded data is labelled image/jpeg in the request, whatever the source file's
            // format.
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
            // safeCurrency is passed as the parser's default currency, matching the currency the
            // prompt asked for.
            val items = GeminiJsonParser.parseDetectedItems(responseText, safeCurrency)
            items to responseText
        }
    }

    /**
     * Follows the same inline-image flow as analyzePhotoScan, but passes 90 instead of 85 to the
     * image helper, uses temperature 0.1 and uses SERIAL_PLATE_SCHEMA. The raw reply is returned
     * next to the parsed plate.
     */
    suspend fun analyzeSerialPlate(plateFile: File): Result<Pair<SerialPlateResult, String>> = withContext(Dispatchers.IO) {
        val settings = securePreferences.getCurrentSettings()
        if (settings.aiProvider != AiProvider.GEMINI) {
            return@withContext multiProviderAiClient.analyzeSerialPlate(
                plateFile,
                settings,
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
            // A reply the parser cannot turn into plate fields becomes a non-retryable error
            // instead of an empty result.
            val parsed = GeminiJsonParser.parseSerialPlate(responseText)
                ?: throw GeminiApiException(
                    null,
                    false,
                    "Unable to extract serial/model plate fields from Gemini response"
                )
            parsed to responseText
        }
    }

    // Looks up a grounded replacement cost for the item. Non-Gemini providers are delegated to
    // the multi-provider client; Gemini falls back to a plain request when the first is rejected.
    suspend fun lookupReplacementPrice(
        item: ItemEntity,
        currency: String
    ): Result<PriceLookupResult> = withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        val safeCurrency = CurrencyConfig.normalizeCode(currency)

        if (settings.aiProvider != AiProvider.GEMINI) {
            return@withContext multiProviderAiClient.lookupReplacementPrice(
                settings = settings,
                item = item,
                currency = safeCurrency,
                prompt = buildPriceLookupPrompt(item, safeCurrency)
            )
        }

        runCatching {
            val (apiKey, modelName) = requireCredentials()
            val prompt = buildPriceLookupPrompt(item, safeCurrency)
            // An empty googleSearch object turns on Google Search grounding. The same tools list
            // is reused by the fallback request, so grounding is kept in both attempts.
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

            // Called directly rather than through executeGenerateContent, so a 400 or 404 can be
            // inspected before it becomes an exception.
            val primaryResponse = try {
                apiService.generateContent(modelName, apiKey, request)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", e)
            }

            // If the model rejects the forced JSON schema (400/404), keep googleSearch enabled
            // and retry without any forced JSON config.
            val response = if (primaryResponse.isSuccessful) {
                primaryResponse.body()
                    ?: throw GeminiApiException(
                        httpCode = primaryResponse.code(),
                        isRetryable = false,
                        message = "Empty response body from Gemini"
                    )
            } else if (primaryResponse.code() == 400 || primaryResponse.code() == 404) {
                // The fallback drops responseMimeType and the schema and keeps temperature 0.2 and
                // the search tool. A failure here is thrown by executeGenerateContent, so there is
                // no third attempt.
                val fallbackRequest = GeminiGenerateContentRequest(
                    contents = request.contents,
                    tools = tools,
                    generationConfig = GeminiGenerationConfig(temperature = 0.2)
                )
                executeGenerateContent(modelName, apiKey, fallbackRequest)
            } else {
                // Any other status, such as 429 or 500, is mapped by formatGeminiHttpError, with
                // the model name available for the message.
                throw buildHttpException(
                    code = primaryResponse.code(),
                    rawErrorBody = primaryResponse.errorBody()?.string(),
                    modelName = modelName
                )
            }

            val rawText = extractCandidateText(response)
            // Collects the web URIs from the grounding chunks of every candidate, in order. Chunks
            // without a web URI are skipped.
            val sources = response.candidates
                .flatMap { candidate ->
                    candidate.groundingMetadata?.groundingChunks.orEmpty()
                }
                .mapNotNull { chunk -> chunk.web?.uri }

            // When the parser finds no usable cost it returns null, which becomes a non-retryable
            // error rather than an empty result.
            GeminiJsonParser.parsePriceLookup(
                rawText = rawText,
                fallbackCurrency = safeCurrency,
                groundingUrls = sources
            ) ?: throw GeminiApiException(
                httpCode = null,
                isRetryable = false,
                message = "Gemini returned grounding data without a valid replacement cost"
            )
        }
    }


    /**
     * Makes a single attempt. Transport errors become retryable GeminiApiExceptions, non-2xx
     * statuses go through formatGeminiHttpError with the model name, and a 2xx with no body is a
     * non-retryable error.
     */
    private suspend fun executeGenerateContent(
        model: String,
        apiKey: String,
        request: GeminiGenerateContentRequest
    ): GeminiGenerateContentResponse {
        val response = try {
            apiService.generateContent(model, apiKey, request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", cause = e)
        }
        if (!response.isSuccessful) {
            throw buildHttpException(response.code(), response.errorBody()?.string(), model)
        }
        return response.body()
            ?: throw GeminiApiException(response.code(), false, "Empty response body from Gemini")
    }

    /**
     * Makes at most two calls: a 400 on a request that carries a response schema is sent again
     * without it. Every other failure is thrown as in executeGenerateContent.
     */
    private suspend fun executeGenerateContentWithSchemaFallback(
        model: String,
        apiKey: String,
        request: GeminiGenerateContentRequest
    ): GeminiGenerateContentResponse {
        val response = try {
            apiService.generateContent(model, apiKey, request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", cause = e)
        }
        if (response.isSuccessful) {
            return response.body()
                ?: throw GeminiApiException(response.code(), false, "Empty response body from Gemini")
        }
        // Read before the branch because the error body can only be consumed once and the final
        // exception needs it.
        val errorBody = response.errorBody()?.string()
        // A 400 on a request with a response schema is retried once without the schema.
        if (response.code() == 400 && request.generationConfig?.responseJsonSchema != null) {
            // Only responseJsonSchema is cleared, so responseMimeType still asks for JSON. The
            // non-null check above lets generationConfig be copied here without a safe call.
            val fallback = request.copy(
                generationConfig = request.generationConfig.copy(responseJsonSchema = null)
            )
            return executeGenerateContent(model, apiKey, fallback)
        }
        throw buildHttpException(response.code(), errorBody, model)
    }

    /**
     * Uses only the first candidate, joining all of its text parts with newlines and trimming the
     * result. An error object inside an otherwise successful body is rethrown, as retryable for
     * code 429 or any code of 500 or above.
     */
    private fun extractCandidateText(response: GeminiGenerateContentResponse): String {
        response.error?.let { error ->
            val retryable = error.code == 429 || (error.code ?: 0) >= 500
            throw GeminiApiException(error.code, retryable, error.message ?: "Gemini API error")
        }
        val text = response.candidates.firstOrNull()
            ?.content?.parts?.mapNotNull { it.text }?.joinToString("\n")?.trim().orEmpty()
        // An empty reply is an error. When the candidate has a finish reason R, the message ends
        // in " (finishReason=R)".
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

    /**
     * Returns the key paired with the model. A blank key throws with the settings' own
     * missing-configuration message. The model name is trimmed and loses a leading "models/", and
     * an empty result falls back to Gemini's default model, so " models/abc " becomes "abc".
     */
    private fun requireCredentials(): Pair<String, String> {
        val settings = securePreferences.getCurrentSettings()
        val apiKey = settings.geminiApiKey.trim()
        if (apiKey.isEmpty()) {
            throw GeminiApiException(null, false, settings.missingAiConfigMessage)
        }
        val model = settings.modelName.trim().removePrefix("models/")
            .ifEmpty { AiProvider.GEMINI.defaultModel }
        return apiKey to model
    }

    /**
     * Lets instance code map failures through the companion's formatGeminiHttpError, with the
     * model name optional.
     */
    private fun buildHttpException(
        code: Int,
        rawErrorBody: String?,
        modelName: String? = null
    ): GeminiApiException = formatGeminiHttpError(code, rawErrorBody, modelName)

    /**
     * Missing or non-string name, uri and state become empty strings, which callers treat as "not
     * known yet". The error text is read from error.message only when error is an object.
     */
    private fun parseUploadedFileInfo(json: JsonObject): GeminiUploadedFileInfo {
        // The file data may sit under a "file" key or be the object itself.
        val fileObj = json["file"] as? JsonObject ?: json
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

    /**
     * Leading whitespace and slashes are dropped before the prefix check, so "/files/abc", "
     * files/abc" and "abc" all become "files/abc".
     */
    private fun normalizeFileResourceName(rawName: String): String {
        val trimmed = rawName.trim().trimStart('/')
        return if (trimmed.startsWith("files/")) trimmed else "files/$trimmed"
    }

    /**
     * The extension is lowercased with Locale.US, so "MOV" maps the same as "mov" on any device
     * locale.
     */
    private fun resolveVideoMimeType(file: File): String = when (file.extension.lowercase(Locale.US)) {
        "mov" -> "video/quicktime"
        "3gp" -> "video/3gpp"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        else -> "video/mp4"
    }

    /**
     * The currency code is inserted into rule 3, and a non-blank hint is appended on its own line
     * after rule 6. The inline JSON shape includes timestampSeconds and box_2d, which
     * ITEMS_RESPONSE_SCHEMA also declares.
     */
    private fun buildVideoWalkthroughPrompt(currency: String, promptHint: String?): String {
        val hint = if (!promptHint.isNullOrBlank()) "\nUser context hint: $promptHint" else ""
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

    /**
     * Best effort: it runs in a finally block, so its own failure must not hide the job's result.
     */
    private suspend fun deleteUploadedFile(fileName: String, apiKey: String) {
        runCatching { apiService.deleteFile(fileName = fileName, apiKey = apiKey) }
    }


    /**
     * Returned by scanPhoto. The items are the envelope's list, decoded with wireJson's lenient
     * rules.
     */
    data class PhotoScanOutput(
        val items: List<AnalyzedItemDto> = emptyList(),
        /** Which effective model string was used (after routing overrides). */
        val modelUsed: String = ""
    )

    /**
     * Returned by scanSerialPlate. modelUsed has the same meaning as in PhotoScanOutput.
     */
    data class SerialScanOutput(val plate: SerialPlateDto, val modelUsed: String = "")

    /**
     * Takes the key, model preference and budget from the caller instead of the stored settings.
     * The photo is uploaded through getOrUploadFile, which reuses an unchanged file, and is
     * referenced after the prompt text. The first text part is stripped of fences and decoded as a
     * PhotoScanEnvelopeDto. Failures are thrown, not wrapped in a Result.
     */
    suspend fun scanPhoto(
        photo: File,
        apiKey: String,
        preferredModel: String,
        monthlyBudgetUsd: Double,
        imageQuality: ImageQuality,
        currency: String,
        promptHint: String,
        onUploadProgress: ((Float) -> Unit)? = null
    ): PhotoScanOutput {
        /**
         * require throws IllegalArgumentException, not GeminiApiException, so a blank key surfaces
         * as a different exception type than other failures here.
         */
        require(apiKey.isNotBlank()) { "Gemini API key is required." }
        /**
         * TierRouting.resolveModel picks a model from the preference, the monthly budget and the
         * task kind. If canonicalModelId then returns a blank id, the routed name is used
         * unchanged.
         */
        val configuredModel = TierRouting.resolveModel(preferredModel, monthlyBudgetUsd, TaskKind.PHOTO_INVENTORY)
        val model = GeminiModelConsolidation.canonicalModelId(configuredModel).ifBlank { configuredModel }
        val mime = mimeFromFile(photo)
        val fileRef = getOrUploadFile(photo, apiKey, onUploadProgress)
        /**
         * Both the system instruction and the user prompt ask for JSON, and generationConfigFor
         * sets the output token limit from the image quality.
         */
        val response = api.generateContent(
            model = model,
            apiKey = apiKey,
            body = GeminiFlashRequestDto(
                systemInstruction = SystemInstructionDto(
                    parts = listOf(TextPartDto(GeminiPrompts.systemInstructionJson()))
                ),
                contents = listOf(
                    ContentDto(
                        role = "user",
                        parts = listOf(
                            TextPartDto(buildPhotoScanPrompt(currency, promptHint)),
                            FileDataPartDto(fileData = FileDataDto(fileUri = fileRef.uri, mimeType = mime))
                        )
                    )
                ),
                generationConfig = generationConfigFor(imageQuality)
            )
        )
        val text = extractFirstText(response)
        val cleaned = cleanJsonPayload(text)
        /**
         * Malformed or unexpected JSON makes decodeFromString throw a serialization exception,
         * which propagates to the caller.
         */
        val wrapper = wireJson.decodeFromString<PhotoScanEnvelopeDto>(cleaned)
        return PhotoScanOutput(items = wrapper.items, modelUsed = model)
    }

    /**
     * Follows the same flow as scanPhoto, using the serial-plate system instruction and prompt.
     * The cleaned reply is decoded directly into SerialPlateDto.
     */
    suspend fun scanSerialPlate(
        plateImage: File,
        apiKey: String,
        preferredModel: String,
        monthlyBudgetUsd: Double,
        imageQuality: ImageQuality,
        onUploadProgress: ((Float) -> Unit)? = null
    ): SerialScanOutput {
        require(apiKey.isNotBlank()) { "Gemini API key is required." }
        val configuredModel = TierRouting.resolveModel(preferredModel, monthlyBudgetUsd, TaskKind.SERIAL_PLATE)
        val model = GeminiModelConsolidation.canonicalModelId(configuredModel).ifBlank { configuredModel }
        val mime = mimeFromFile(plateImage)
        val fileRef = getOrUploadFile(plateImage, apiKey, onUploadProgress)
        val response = api.generateContent(
            model = model,
            apiKey = apiKey,
            body = GeminiFlashRequestDto(
                systemInstruction = SystemInstructionDto(
                    parts = listOf(TextPartDto(GeminiPrompts.systemInstructionSerialJson()))
                ),
                contents = listOf(
                    ContentDto(
                        role = "user",
                        parts = listOf(
                            TextPartDto(buildSerialPlatePrompt()),
                            FileDataPartDto(fileData = FileDataDto(fileUri = fileRef.uri, mimeType = mime))
                        )
                    )
                ),
                generationConfig = generationConfigFor(imageQuality)
            )
        )
        val text = extractFirstText(response)
        val cleaned = cleanJsonPayload(text)
        val plate = wireJson.decodeFromString<SerialPlateDto>(cleaned)
        return SerialScanOutput(plate = plate, modelUsed = model)
    }

    /**
     * Currency is "USD" only when the object is built without one. estimateReplacementCost always
     * fills it from the reply or from the request.
     */
    data class GroundedPriceResult(
        val estimatedReplacementCost: Double? = null,
        val currency: String = "USD",
        val sourceUrl: String = "",
        val reasoning: String = ""
    )

    data class GroundedPriceLookupOutput(
        val result: GroundedPriceResult,
        /** Which effective model string was used (after routing overrides). */
        val modelUsed: String = ""
    )

    /**
     * Checks the app's default model name rather than the model named in the error. A
     * GeminiApiException with a 5xx code returns false at once when that default contains "lite".
     * Otherwise the result is true only when the lowercased message contains "free tier" and the
     * default contains " pro" with a leading space. A null throwable or message gives false.
     */
    fun looksLikeFreeTier500ErrorBudgetTrap(t: Throwable?): Boolean {
        if (t == null) return false
        val preferredModel = AppSettings.DEFAULT_MODEL_NAME.lowercase()
        if (t is GeminiApiException && t.httpCode in 500..599) {
            if (preferredModel.contains("lite")) return false
        }
        val s = t.message?.lowercase() ?: return false
        return "free tier" in s && " pro" in preferredModel
    }

    /**
     * Grounded price lookup with the key, preference and budget passed in. It enables the Google
     * Search tool and asks for JSON with no schema, at temperature 0.15 with a 2048-token limit.
     * The cleaned first text part is decoded as GroundedPriceWireDto.
     */
    suspend fun estimateReplacementCost(
        item: ItemEntity,
        apiKey: String,
        preferredModel: String,
        monthlyBudgetUsd: Double,
        currency: String
    ): GroundedPriceLookupOutput {
        require(apiKey.isNotBlank()) { "Gemini API key is required." }
        val configuredModel = TierRouting.resolveModel(preferredModel, monthlyBudgetUsd, TaskKind.GROUNDED_PRICE)
        val model = GeminiModelConsolidation.canonicalModelId(configuredModel).ifBlank { configuredModel }
        val response = api.generateContent(
            model = model,
            apiKey = apiKey,
            body = GeminiFlashRequestDto(
                systemInstruction = SystemInstructionDto(
                    parts = listOf(TextPartDto(GeminiPrompts.systemInstructionGroundedJson()))
                ),
                contents = listOf(
                    ContentDto(
                        role = "user",
                        parts = listOf(TextPartDto(buildPriceLookupPrompt(item, currency)))
                    )
                ),
                generationConfig = GenerationConfigDto(
                    responseMimeType = "application/json",
                    temperature = 0.15f,
                    topP = 0.9f,
                    maxOutputTokens = 2048
                ),
                tools = listOf(ToolDto(googleSearch = JsonObject(emptyMap())))
            )
        )
        val text = cleanJsonPayload(extractFirstText(response))
        val wireResult = wireJson.decodeFromString<GroundedPriceWireDto>(text)
        // A null or blank currency in the reply falls back to the requested code. A missing URL or
        // reasoning becomes an empty string, while a missing cost stays null.
        return GroundedPriceLookupOutput(
            result = GroundedPriceResult(
                estimatedReplacementCost = wireResult.estimatedReplacementCost,
                currency = wireResult.currency?.ifBlank { currency } ?: currency,
                sourceUrl = wireResult.sourceUrl.orEmpty(),
                reasoning = wireResult.reasoning.orEmpty()
            ),
            modelUsed = model
        )
    }

    /**
     * Any extension other than png, webp or heic, jpg included, is sent as image/jpeg.
     */
    private fun mimeFromFile(file: File): String {
        val ext = file.extension.lowercase()
        return when (ext) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "heic" -> "image/heic"
            else -> "image/jpeg"
        }
    }

    /**
     * Takes the first non-null text part of the first candidate, where extractCandidateText joins
     * all parts. When there is no text at all, it throws with httpCode 0.
     */
    private fun extractFirstText(response: GeminiFlashResponseDto): String {
        return response.candidates.firstOrNull()?.content?.parts?.firstNotNullOfOrNull { it.text }
            ?: throw GeminiApiException(0, false, "Gemini returned no text candidate.")
    }

    /**
     * Strips markdown code fences, then returns the first balanced object or array. Example: 'Here
     * ```json {"a":{"b":1}} ``` ok' loses its fences and scanning starts at the first '{'. Each
     * '{' pushes and each '}' pops, and the text returned when the stack empties is
     * '{"a":{"b":1}}'. With no '{' or '[' the fence-free text is returned whole.
     */
    private fun cleanJsonPayload(raw: String): String {
        val withoutFences = raw
            .replace("```json", "")
            .replace("```JSON", "")
            .replace("```", "")
            .trim()
        val start = withoutFences.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return withoutFences
        val open = withoutFences[start]
        val close = if (open == '{') '}' else ']'
        val depth = ArrayDeque<Char>()
        withoutFences.forEachIndexed { i, ch ->
            if (i < start) return@forEachIndexed
            // Each opening bracket of the starting type pushes its closer and each matching closer
            // pops one. Any other character, including the other bracket type, leaves the stack
            // alone.
            if (ch == open) depth.addLast(close)
            else if (ch == close) depth.removeLastOrNull()
            // Checked after every character from the start index on. The first character always
            // pushes, so the earliest exit is at the bracket that closes the outer one.
            if (depth.isEmpty()) return withoutFences.substring(start, i + 1)
        }
        // Reached only when the brackets never balance, in which case everything from the first
        // bracket to the end is returned.
        return withoutFences.substring(start)
    }

    /**
     * Only the token limit depends on quality: 2048, 4096 or 8192 for SMALL, MEDIUM and FULL.
     * Temperature 0.1 and topP 0.8 are fixed. The when is used as an expression, so a new
     * ImageQuality value will not compile until it is added here.
     */
    private fun generationConfigFor(quality: ImageQuality): GenerationConfigDto {
        val maxTok = when (quality) {
            ImageQuality.SMALL -> 2048
            ImageQuality.MEDIUM -> 4096
            ImageQuality.FULL -> 8192
        }
        return GenerationConfigDto(
            responseMimeType = "application/json",
            temperature = 0.1f,
            topP = 0.8f,
            maxOutputTokens = maxTok
        )
    }

    /**
     * Shared by the Gemini and multi-provider photo paths and by scanPhoto. The hint is added on a
     * new line only when it is not blank.
     */
    private fun buildPhotoScanPrompt(currency: String, promptHint: String): String {
        val hintSection = if (promptHint.isNotBlank()) "\nUser context hint: $promptHint" else ""
        return """
            You are an expert home insurance inventory appraiser analyzing a photograph of household belongings.
            Identify all distinct insurable items clearly visible in the photo (do not invent items not visible).
            Estimate brand, model/serial if legible, condition (NEW, EXCELLENT, GOOD, FAIR, POOR), and realistic current retail replacement cost in $currency.
            For each visible item, include "box_2d": [ymin, xmin, ymax, xmax] as 4 integers normalized 0-1000 tightly framing the item (where ymin/ymax are vertical top/bottom and xmin/xmax are horizontal left/right), or null if the item cannot be localized cleanly.
            Return ONLY JSON matching: {"items":[{"name":"","category":"","brand":"","modelNumber":"","serialNumber":"","quantity":1,"condition":"GOOD","purchasePrice":null,"purchaseDate":null,"estimatedReplacementCost":0.0,"notes":"","confidenceScore":0.85,"aiReasoning":"","box_2d":[ymin,xmin,ymax,xmax]}]}.
            confidenceScore must be between 0.0 and 1.0.$hintSection
        """.trimIndent()
    }

    /**
     * Fixed text with no parameters, used by analyzeSerialPlate, its multi-provider branch and
     * scanSerialPlate.
     */
    private fun buildSerialPlatePrompt(): String {
        return """
            You are performing precision OCR on a cropped manufacturer serial/model rating plate.
            Read every character carefully (distinguish O vs 0, I vs 1, S vs 5, B vs 8).
            Return ONLY JSON: {"manufacturer":"","modelNumber":"","serialNumber":"","manufactureDate":"","itemTypeGuess":"","confidenceScore":0.9,"aiReasoning":""}.
            Leave unreadable fields as empty string "" and explain legibility in aiReasoning. confidenceScore must be 0.0 to 1.0.
        """.trimIndent()
    }

    /**
     * Item fields are joined with commas, and optional fields are left out when blank or null. The
     * original price is labelled with the item's own currency, while the target currency goes into
     * the instruction and the expected JSON. Example: name "Lamp", brand "X", no model or
     * category, price 40.0 in EUR gives "Item: Lamp, Brand: X, Condition: <name>, Original
     * Purchase Price: 40.0 EUR".
     */
    private fun buildPriceLookupPrompt(item: ItemEntity, currency: String): String {
        val details = buildString {
            append("Item: ${item.name}")
            if (item.brand.isNotBlank()) append(", Brand: ${item.brand}")
            if (item.modelNumber.isNotBlank()) append(", Model: ${item.modelNumber}")
            if (item.category.isNotBlank()) append(", Category: ${item.category}")
            append(", Condition: ${item.condition.name}")
            if (item.description.isNotBlank()) append(", Description: ${item.description}")
            if (item.purchasePrice != null) append(", Original Purchase Price: ${item.purchasePrice} ${item.currency}")
        }

        return """
            Use Google Search to find the current retail replacement cost for a like-kind-and-quality new (or current market equivalent if discontinued) replacement of this item in $currency.
            $details
            Respond ONLY with valid JSON (no markdown commentary) with keys:
            {"estimatedReplacementCost": 0.0, "currency": "$currency", "sourceUrl": "https://...", "reasoning": "brief justification citing product/retailer match"}.
        """.trimIndent()
    }

    /**
     * Uploads the file once through the Files API and reuses its URI while the file is unchanged.
     * Images are ready as soon as the upload finishes, so there is no status polling here.
     */
    private suspend fun getOrUploadFile(
        file: File,
        apiKey: String,
        onUploadProgress: ((Float) -> Unit)?
    ): GeminiFileApiDto.FileUploadResponse {
        // Path, size and modification time together form the key, so rewriting a file normally
        // changes its size or timestamp and forces a new upload.
        val cacheKey = "${file.absolutePath}:${file.length()}:${file.lastModified()}"
        fileCache[cacheKey]?.let { return it }
        val mime = mimeFromFile(file)
        val start = apiService.startResumableUpload(
            apiKey = apiKey,
            uploadLength = file.length(),
            uploadHeaderContentType = mime,
            body = GeminiUploadStartRequest(file = GeminiUploadStartFileMeta(displayName = file.name))
        )
        if (!start.isSuccessful) throw buildHttpException(start.code(), start.errorBody()?.string())
        // Read through OkHttp's Headers.get, which matches header names case-insensitively.
        val uploadUrl = start.headers()["X-Goog-Upload-URL"]
            ?: throw GeminiApiException(start.code(), false, "Gemini File API did not return X-Goog-Upload-URL")
        // Progress is passed through as a fraction from 0 to 1. Nothing is reported when the
        // caller gives no callback.
        val upload = apiService.uploadResumableBytes(
            uploadUrl = uploadUrl,
            uploadOffset = 0L,
            uploadCommand = "upload, finalize",
            body = ProgressFileRequestBody(file, mime.toMediaType()) { onUploadProgress?.invoke(it) }
        )
        if (!upload.isSuccessful) throw buildHttpException(upload.code(), upload.errorBody()?.string())
        val info = parseUploadedFileInfo(
            upload.body() ?: throw GeminiApiException(upload.code(), false, "Empty upload finalize response")
        )
        // When the reply has no URI, one is built from the base URL and the normalized resource
        // name, as the video path does.
        val uri = info.uri.ifBlank { GEMINI_BASE_URL + "v1beta/" + normalizeFileResourceName(info.name) }
        // Stored only after a successful upload, so failures are never cached and the next call
        // tries the upload again.
        return GeminiFileApiDto.FileUploadResponse(uri = uri).also { fileCache[cacheKey] = it }
    }

    /**
     * contentLength returns the file length, so the request announces an exact size. writeTo opens
     * a fresh stream each time it runs, so the body can be written again if OkHttp repeats the
     * request.
     */
    private class ProgressFileRequestBody(
        private val file: File,
        private val mediaType: MediaType,
        private val onFraction: ((Float) -> Unit)
    ) : RequestBody() {
        override fun contentType(): MediaType = mediaType
        override fun contentLength(): Long = file.length()
        override fun writeTo(sink: BufferedSink) {
            // Raised to at least 1 so an empty file cannot cause a division by zero.
            val total = file.length().coerceAtLeast(1L)
            var uploaded = 0L
            val buffer = ByteArray(UPLOAD_CHUNK_SIZE)
            var lastReportedPct = -1
            file.inputStream().use { fis ->
                while (true) {
                    val read = fis.read(buffer)
                    if (read <= 0) break
                    sink.write(buffer, 0, read)
                    uploaded += read
                    val fraction = (uploaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    val pct = (fraction * 100f).roundToInt()
                    // Reports only when the rounded percentage rises by at least 2 or reaches 100.
                    // Because the start value is -1, the first chunk that rounds to 1 % is
                    // reported. A 10 MiB file in 64 KiB chunks moves 0.625 % per chunk, so a
                    // callback arrives about every third chunk.
                    if (pct != lastReportedPct && (pct - lastReportedPct >= 2 || pct == 100)) {
                        lastReportedPct = pct
                        onFraction(fraction)
                    }
                }
            }
        }
    }

    /**
     * FILE_POLL_INTERVAL_MS and MAX_FILE_POLL_ATTEMPTS bound the wait for video processing, and
     * UPLOAD_CHUNK_SIZE is the read buffer used by ProgressFileRequestBody.
     */
    companion object {
        private const val FILE_POLL_INTERVAL_MS = 2000L
        private const val GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/"
        private const val MAX_FILE_POLL_ATTEMPTS = 90
        private const val UPLOAD_CHUNK_SIZE = 65536

        /**
         * Used by formatGeminiHttpError, which lives in the companion and cannot reach the
         * instance's wireJson. isLenient lets loosely formatted error bodies still parse.
         */
        private val companionWireJson = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
            isLenient = true
        }

        /**
         * Each item requires five fields: name, category, quantity, condition and confidenceScore.
         * condition is limited to the five values the prompts name. Nullable numbers and box_2d
         * are marked with a nullable flag, and timestampSeconds is listed for the video prompt.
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
                                putJsonArray("enum") {
                                    add(JsonPrimitive("NEW")); add(JsonPrimitive("EXCELLENT")); add(JsonPrimitive("GOOD")); add(JsonPrimitive("FAIR")); add(JsonPrimitive("POOR"))
                                }
                            }
                            putJsonObject("purchasePrice") { put("type", "NUMBER"); put("nullable", true) }
                            putJsonObject("purchaseDate") { put("type", "STRING"); put("nullable", true) }
                            putJsonObject("estimatedReplacementCost") { put("type", "NUMBER"); put("nullable", true) }
                            putJsonObject("notes") { put("type", "STRING") }
                            putJsonObject("confidenceScore") { put("type", "NUMBER") }
                            putJsonObject("aiReasoning") { put("type", "STRING") }
                            putJsonObject("timestampSeconds") { put("type", "NUMBER"); put("nullable", true) }
                            putJsonObject("box_2d") {
                                put("type", "ARRAY")
                                putJsonObject("items") { put("type", "INTEGER") }
                                put("nullable", true)
                            }
                        }
                        putJsonArray("required") {
                            add(JsonPrimitive("name")); add(JsonPrimitive("category")); add(JsonPrimitive("quantity")); add(JsonPrimitive("condition")); add(JsonPrimitive("confidenceScore"))
                        }
                    }
                }
            }
            putJsonArray("required") { add(JsonPrimitive("items")) }
        }

        /**
         * Manufacturer, model number, serial number and confidence are required. The manufacture
         * date, item-type guess and reasoning may be left out.
         */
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
            putJsonArray("required") {
                add(JsonPrimitive("manufacturer")); add(JsonPrimitive("modelNumber"))
                add(JsonPrimitive("serialNumber")); add(JsonPrimitive("confidenceScore"))
            }
        }

        /**
         * sourceUrl is the only nullable field and is not required. Cost, currency and reasoning
         * must always be present.
         */
        private val PRICE_LOOKUP_SCHEMA = buildJsonObject {
            put("type", "OBJECT")
            putJsonObject("properties") {
                putJsonObject("estimatedReplacementCost") { put("type", "NUMBER") }
                putJsonObject("currency") { put("type", "STRING") }
                putJsonObject("sourceUrl") { put("type", "STRING"); put("nullable", true) }
                putJsonObject("reasoning") { put("type", "STRING") }
            }
            putJsonArray("required") {
                add(JsonPrimitive("estimatedReplacementCost"))
                add(JsonPrimitive("currency"))
                add(JsonPrimitive("reasoning"))
            }
        }

        private const val MAX_MEDIA_REFS = 36

        /**
         * Uses lowercase type names, caps the list at 40 items and limits recommendedOrientation
         * to landscape or portrait. recommendedOrientation is the one property not listed as
         * required.
         */
        private val INVENTORY_SCHEMA: JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            put(
                "properties",
                buildJsonObject {
                    put("items", buildJsonObject {
                        put("type", JsonPrimitive("array"))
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

        /** Matches `models/<id>`, `model: <id>`, or `Model <id>` in Gemini error text. */
        private val MODEL_IN_ERROR_REGEX = Regex(
            """(?:models/|model:\s*|Model\s+)([\w.-]+)""",
            RegexOption.IGNORE_CASE
        )

        /**
         * Parses a non-2xx Gemini JSON error body and maps it to a [GeminiApiException] whose
         * [GeminiApiException.upstreamHttpMessage] includes Google's `error.message` when present.
         */
        fun formatGeminiHttpError(
            code: Int,
            rawErrorBody: String?,
            modelName: String? = null
        ): GeminiApiException {
            // Prefers error.message from a JSON body. If the body is not JSON, lacks that field or
            // holds a blank value, the trimmed raw body is used instead, and a null body gives an
            // empty string.
            val primaryMessage = rawErrorBody
                ?.let { body ->
                    runCatching {
                        val obj = companionWireJson.parseToJsonElement(body) as? JsonObject
                        ((obj?.get("error") as? JsonObject)?.get("message") as? JsonPrimitive)
                            ?.contentOrNull
                            ?.trim()
                    }.getOrNull()?.takeIf { it.isNotBlank() }
                } ?: rawErrorBody?.trim().orEmpty()
            // Example: a 503 whose body is "Service Unavailable" fails to parse, so detail becomes
            // "Service Unavailable". A 503 with a null body gives "HTTP 503".
            val detail = primaryMessage.ifBlank { "HTTP $code" }
            val lower = detail.lowercase(Locale.US)

            // The capture stops at the first character that is not a word character, dot or dash,
            // so "models/abc-1.5 is not found" yields "abc-1.5".
            val modelFromError = MODEL_IN_ERROR_REGEX.find(detail)?.groupValues?.getOrNull(1)?.trim()
            // The caller's model name wins over one found in the error text. Both lose a leading
            // "models/", and blank values count as absent.
            val resolvedModel = modelName?.trim()
                ?.removePrefix("models/")
                ?.takeIf { it.isNotBlank() }
                ?: modelFromError?.removePrefix("models/")?.takeIf { it.isNotBlank() }

            val modelSuffix = resolvedModel?.let { " for $it" }.orEmpty()
            // First line of the detail only, capped at 260 characters, for the short 401 and 403
            // message.
            val upstreamSnippet = detail
                .lineSequence()
                .firstOrNull()
                ?.take(260)
                ?.takeIf { it.isNotBlank() }
                ?: "HTTP $code"

            // Branches are checked in order, so the free-tier 429 case must stay ahead of the
            // plain 429 case. In the final branch, 408 and any 5xx are retryable, and the message
            // carries up to 260 characters of detail. The full detail is kept in
            // upstreamHttpMessage only when it is longer than that.
            return when {
                // Needs all three conditions on the lowercased detail: status 429, "free_tier" or
                // "free tier", and "limit: 0". This is the only branch that sets
                // isPaidTierRequired, and it is not retryable.
                code == 429 && ("free_tier" in lower || "free tier" in lower) && "limit: 0" in lower -> {
                    val target = resolvedModel ?: "this model"
                    GeminiApiException(
                        code,
                        isRetryable = false,
                        isPaidTierRequired = true,
                        upstreamHttpMessage = detail,
                        message = "Paid API billing required for $target (HTTP 429). " +
                            "Google sees this API key as Free Tier (limit: 0) — consumer Google AI Pro/Ultra plans " +
                            "are billed separately from AI Studio API keys. Switch to gemini-4-hydrogen or " +
                            "gemini-3.8-flash for Free Tier, or enable billing in Google AI Studio.",
                    )
                }
                // Any other 429 is treated as a temporary quota hit and marked retryable.
                code == 429 -> GeminiApiException(
                    httpCode = code,
                    isRetryable = true,
                    message = "Gemini rate limit reached (HTTP 429)$modelSuffix. " +
                        "You temporarily hit your per-minute or daily quota — wait a moment and retry, " +
                        "or try gemini-3.5-flash-lite.",
                    upstreamHttpMessage = detail,
                )
                // A 404 is not retryable. The message names the resolved model, or says "selected"
                // when none is known.
                code == 404 -> GeminiApiException(
                    httpCode = code,
                    isRetryable = false,
                    message = "Model ${resolvedModel ?: "selected"} is unavailable or deprecated (HTTP 404). " +
                        "Pick one of the latest models in AI Settings.",
                    upstreamHttpMessage = detail,
                )
                // 401 and 403 are both reported as a rejected key, quoting the first line of the
                // detail.
                code == 401 || code == 403 -> GeminiApiException(
                    httpCode = code,
                    isRetryable = false,
                    message = "Gemini API key rejected (HTTP $code): $upstreamSnippet. Tap to open AI Settings.",
                    upstreamHttpMessage = detail,
                )
                else -> GeminiApiException(
                    httpCode = code,
                    isRetryable = code == 408 || code >= 500,
                    message = "Gemini API HTTP $code: ${detail.take(260)}",
                    upstreamHttpMessage = detail.takeIf { it.length > 260 },
                )
            }
        }
    }
}
