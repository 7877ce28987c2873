package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.CurrencyConfig
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType

class GeminiRepository(
    // Source of the current app settings.
    private val securePreferences: SecurePreferences,
    // HTTP client for the Gemini file API.
    private val apiService: GeminiApiService,
    // Handles analysis for providers other than Gemini.
    private val multiProviderAiClient: MultiProviderAiClient
) {

    companion object {
        // JSON schema that constrains the shape of the detected items response.
        private val ITEMS_RESPONSE_SCHEMA: JsonObject = buildJsonObject {
            put("type", "OBJECT")
            put("properties", buildJsonObject {
                put("items", buildJsonObject {
                    put("type", "ARRAY")
                    put("items", buildJsonObject {
                        put("type", "OBJECT")
                        put("properties", buildJsonObject {
                            put("name", buildJsonObject { put("type", "STRING") })
                            put("detectedModelNumber", buildJsonObject { put("type", "STRING") })
                            put("estimatedPrice", buildJsonObject { put("type", "NUMBER") })
                            put("currency", buildJsonObject { put("type", "STRING") })
                            put("depreciationRate", buildJsonObject { put("type", "STRING") })
                            put("reasoning", buildJsonObject { put("type", "STRING") })
                            put("buyUrl", buildJsonObject { put("type", "STRING") })
                            put("category", buildJsonObject { put("type", "STRING") })
                        })
                        // depreciationRate and reasoning are left out of the required list, so the
                        // model may omit them.
                        put("required", kotlinx.serialization.json.JsonArray(listOf(
                            kotlinx.serialization.json.JsonPrimitive("name"),
                            kotlinx.serialization.json.JsonPrimitive("detectedModelNumber"),
                            kotlinx.serialization.json.JsonPrimitive("estimatedPrice"),
                            kotlinx.serialization.json.JsonPrimitive("currency"),
                            kotlinx.serialization.json.JsonPrimitive("buyUrl"),
                            kotlinx.serialization.json.JsonPrimitive("category")
                        )))
                    })
                })
            })
            put("required", kotlinx.serialization.json.JsonArray(listOf(
                kotlinx.serialization.json.JsonPrimitive("items")
            )))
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
        val settings = securePreferences.getCurrentSettings()
        // The normalized code is used both in the prompt and as the parser's default currency.
        val currencyNorm = CurrencyConfig.normalizeCode(currency)
        // Other providers return here with their own Result, before the Gemini credentials are
        // checked.
        if (settings.aiProvider != AiProvider.GEMINI) {
            return@withContext multiProviderAiClient.analyzeVideoWalkthrough(
                settings = settings,
                videoFile = videoFile,
                currency = currencyNorm,
                prompt = buildVideoWalkthroughPrompt(currencyNorm, promptHint),
                onUploadProgress = onUploadProgress
            )
        }

        runCatching {
            val (apiKey, model) = requireCredentials()
            // Rejects a zero-length file so no empty upload is started.
            if (!videoFile.exists() || videoFile.length() <= 0L) {
                throw GeminiApiException(null, false, "Video file missing: ${videoFile.absolutePath}")
            }

            val mimeType = resolveVideoMimeType(videoFile)
            // Stays blank until the upload has produced a file that needs to be deleted.
            var uploadedFileResourceName = ""
            try {
                onUploadProgress(2)

                val startResponse = apiService.startResumableUpload(
                    apiKey = apiKey,
                    uploadLength = videoFile.length(),
                    uploadHeaderContentType = mimeType,
                    body = GeminiUploadStartRequest(file = GeminiUploadStartFileMeta(displayName = videoFile.name))
                )
                if (!startResponse.isSuccessful) {
                    throw buildHttpException(startResponse.code(), startResponse.errorBody()?.string())
                }

                // Header names are compared ignoring case; a missing or blank upload URL stops the
                // flow before any bytes are sent.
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

                // A fraction of 0.5 reports 40, and the full upload reports 75, the value the
                // polling range starts from.
                val uploadBody = ProgressFileRequestBody(
                    file = videoFile,
                    contentType = mimeType.toMediaType(),
                    // Maps the byte upload onto the progress range before processing starts.
                    onBytesProgress = { fraction -> onUploadProgress((5 + fraction * 70f).roundToInt()) }
                )

                // Offset 0 with "upload, finalize" sends the whole file in one request and closes
                // the upload session.
                val finalizeUploadResponse = apiService.uploadResumableBytes(
                    uploadUrl = uploadUrl,
                    uploadOffset = 0L,
                    uploadCommand = "upload, finalize",
                    body = uploadBody
                )
                if (!finalizeUploadResponse.isSuccessful) {
                    throw buildHttpException(finalizeUploadResponse.code(), finalizeUploadResponse.errorBody()?.string())
                }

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
                // Set only after the finalize response is checked, so the finally block never
                // tries to delete when the upload failed or returned no resource name.
                uploadedFileResourceName = normalizeFileResourceName(uploadedFile.name)

                var fileInfo = uploadedFile
                var pollAttempt = 0
                while (!fileInfo.state.equals("ACTIVE", ignoreCase = true)) {
                    // Lets cancellation stop the loop between polls instead of waiting out all
                    // attempts.
                    currentCoroutineContext().ensureActive()
                    // Checked before the attempt limit, so a failed file reports its own error
                    // message rather than a timeout.
                    if (fileInfo.state.equals("FAILED", ignoreCase = true)) {
                        throw GeminiApiException(null, false, fileInfo.errorMessage ?: "Gemini video processing failed")
                    }
                    // With a two-second delay per attempt, this gives up after about 180 seconds
                    // of polling.
                    if (pollAttempt >= 90) {
                        throw GeminiApiException(
                            null,
                            true,
                            "Timed out waiting for Gemini to process uploaded video"
                        )
                    }
                    delay(2_000)
                    pollAttempt += 1
                    // Reaches 90 at attempt 20 and stays there through attempt 90. Attempt 4 gives
                    // 75 + 0.2 * 15 = 78.
                    val progressToken = 75 + ((pollAttempt.toFloat() / 20f) * 15f)
                    onUploadProgress(progressToken.roundToInt().coerceIn(75, 90))

                    val statusResponse = apiService.getFileStatus(
                        fileName = uploadedFileResourceName,
                        apiKey = apiKey
                    )
                    if (!statusResponse.isSuccessful) {
                        throw buildHttpException(statusResponse.code(), statusResponse.errorBody()?.string())
                    }
                    // An empty status body keeps the previous file info and polls again; that
                    // attempt still counts toward the limit.
                    fileInfo = parseUploadedFileInfo(statusResponse.body() ?: continue)
                }
                onUploadProgress(92)

                // Without a URI in the file info, the resource name is used to build the file
                // reference.
                val fileUri = fileInfo.uri?.takeIf { it.isNotBlank() }
                    ?: "https://generativelanguage.googleapis.com/v1beta/$uploadedFileResourceName"

                val prompt = buildVideoWalkthroughPrompt(currencyNorm, promptHint)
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

                val response = executeGenerateContentWithSchemaFallback(model, apiKey, request)
                val text = extractCandidateText(response)
                // The parser is handed the normalized currency as the fallback for items without
                // one.
                val items = GeminiJsonParser.parseDetectedItems(text, defaultCurrency = currencyNorm)
                onUploadProgress(100)
                // The raw model text is returned together with the parsed items.
                items to text
            } finally {
                // Runs under NonCancellable so the uploaded file is still deleted when the
                // coroutine is cancelled, for example during polling or generation. A blank name
                // means no upload was confirmed, so nothing is deleted.
                if (uploadedFileResourceName.isNotBlank()) {
                    withContext(NonCancellable) {
                        deleteUploadedFile(uploadedFileResourceName, apiKey)
                    }
                }
            }
        }
    }

}
