/*
 * Routes the app's AI work (photo and serial-plate vision prompts, video walkthroughs,
 * replacement-price lookups, model listing and connection tests) to OpenAI, Anthropic, OpenRouter
 * or a local Ollama-style server, chosen by settings.aiProvider. Public suspend methods switch to
 * Dispatchers.IO and wrap their work in runCatching, so any thrown GeminiApiException or JSON
 * error reaches callers as a failed Result. Beneath them, sendMultimodalPrompt and the
 * per-provider price helpers build provider-shaped JSON bodies, send them through
 * executeJsonPostRaw or executeGetJson, and pull reply text and cited URLs out with per-provider
 * extractors. Non-2xx replies become GeminiApiException through buildProviderHttpException, which
 * also decides retryability, and several paths retry once in a simpler request shape on 400, 404
 * or 405. Each provider switch throws for Gemini.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AvailableAiModel
import com.privovik.vaultlens.util.MediaStorageHelper
import com.privovik.vaultlens.util.extractAudioTrackToM4a
import com.privovik.vaultlens.util.extractVideoFramesBase64
import com.privovik.vaultlens.util.prepareImageBase64
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends vision, audio-transcription and price-lookup requests to OpenAI, Anthropic,
 * OpenRouter and local Ollama-compatible servers.
 */
class MultiProviderAiClient(
    private val okHttpClient: OkHttpClient,
    internal val mediaStorageHelper: MediaStorageHelper,
) {
    /**
     * One parser instance handles every reply body in this class. It tolerates fields it does not
     * know and leaves out null properties when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * The blocking model-list call runs on the IO dispatcher. Any exception, including the
     * IllegalStateException thrown for Gemini, comes back as a failed Result instead of
     * propagating.
     */
    suspend fun fetchAvailableModels(settings: AppSettings): Result<List<AvailableAiModel>> = withContext(Dispatchers.IO) {
        runCatching { fetchAvailableModelsSync(settings) }
    }

    suspend fun testConnection(settings: AppSettings): Result<ConnectionTestResult> = withContext(Dispatchers.IO) {
        runCatching {
            // The timer wraps the whole model-list round trip, including reading and parsing the
            // body, so the latency is end to end and not just network time.
            val startedAtNs = System.nanoTime()
            val models = fetchAvailableModelsSync(settings)
            // Nanoseconds are divided down to whole milliseconds, and a sub-millisecond reply is
            // reported as 1. For example, 400,000 ns gives 0 ms, which becomes 1 ms.
            val latencyMs = ((System.nanoTime() - startedAtNs) / 1_000_000L).coerceAtLeast(1L)
            // With 3 models listed in 120 ms, the message reads "Connected to <provider display
            // name> (120ms): 3 models available".
            ConnectionTestResult(
                latencyMs = latencyMs,
                modelName = settings.activeModelName,
                message = "Connected to ${settings.aiProvider.displayName} (${latencyMs}ms): ${models.size} models available",
            )
        }
    }

    /**
     * Sends one prepared image with a JSON-mode request and parses the detected items from the
     * reply object.
     */
    suspend fun analyzePhotoScan(
        settings: AppSettings,
        imageFile: File,
        prompt: String,
        currency: String,
    ): Result<Pair<List<DetectedItemDto>, String>> = withContext(Dispatchers.IO) {
        runCatching {
            // The file is re-encoded through fileToBase64Jpeg before sending, so every provider
            // gets the same image data no matter what format the original file had.
            val text = sendMultimodalPrompt(settings, prompt, listOf(fileToBase64Jpeg(imageFile)), expectJson = true)
            // A reply that is not a JSON object throws here and becomes a failed Result. The raw
            // reply is passed back as the second element.
            val parsed = parseDetectedItemListDto(json.parseToJsonElement(text).jsonObject)
            parsed to text
        }
    }

    /**
     * Same flow as the photo scan, but the reply is read as serial-plate fields through the shared
     * Gemini parser.
     */
    suspend fun analyzeSerialPlate(
        settings: AppSettings,
        plateFile: File,
        prompt: String,
    ): Result<Pair<SerialPlateResult, String>> = withContext(Dispatchers.IO) {
        runCatching {
            // Requests JSON mode, but for Anthropic the request shape is the same whether or not
            // JSON is expected.
            val text = sendMultimodalPrompt(settings, prompt, listOf(fileToBase64Jpeg(plateFile)), expectJson = true)
            // A reply without any plate field is a failure. The second element is the raw reply.
            val serial = GeminiJsonParser.parseSerialPlate(text)
                ?: throw GeminiApiException(null, false, "Unable to extract serial/model plate fields from ${settings.aiProvider.displayName} response")
            serial to text
        }
    }

    /**
     * Builds one prompt from the caller's base prompt and an optional audio transcript, sends it
     * to the active provider and parses detected items from the reply. onUploadProgress marks
     * stages, not bytes: 10 before transcription, 35 after it, 85 after the model replies, and 100
     * after parsing.
     */
    suspend fun analyzeVideoWalkthrough(
        settings: AppSettings,
        videoFile: File,
        currency: String,
        basePrompt: String,
        onUploadProgress: (Int) -> Unit,
    ): Result<Pair<List<DetectedItemDto>, String>> = withContext(Dispatchers.IO) {
        runCatching {
            onUploadProgress(10)
            // Transcription always uses the OpenAI key from settings, whatever provider is active.
            // It yields "" when that key is blank or transcription fails, and does not throw for
            // those cases.
            val audioTranscript = transcribeAudioOpenAiBestEffort(settings, videoFile)
            // A blank transcript becomes an explicit instruction to ignore audio, so the model is
            // told rather than left without any audio section.
            val audioContext = if (audioTranscript.isBlank()) {
                "No reliable standalone audio transcript was available. Ignore audio."
            } else {
                "Audio transcript:\n$audioTranscript"
            }
            val userPrompt = basePrompt + "\n\n" + audioContext
            onUploadProgress(35)

            // Only the Anthropic branch attaches video frames, at most 6. Every other provider
            // gets the text prompt with the transcript section and no images. Gemini throws inside
            // sendMultimodalPrompt.
            val text = when (settings.aiProvider) {
                AiProvider.ANTHROPIC -> {
                    // Frames are extracted on this thread before the request is built, so frame
                    // extraction time falls between the 35 and 85 progress marks.
                    val base64Frames = mediaStorageHelper.extractVideoFramesBase64(videoFile, maxFrames = 6)
                    sendMultimodalPrompt(settings, userPrompt, base64Frames, expectJson = true)
                }
                else -> {
                    sendMultimodalPrompt(settings, userPrompt, emptyList(), expectJson = true)
                }
            }
            onUploadProgress(85)
            // parseToJsonElement still runs first, so a reply that is not a JSON object throws
            // here and fails the Result even though the parser is given rawText.
            val parsed = parseVideoScanResult(json.parseToJsonElement(text).jsonObject, settings.aiProvider, userPrompt, text)
            onUploadProgress(100)
            parsed to text
        }
    }

    /**
     * Each provider branch yields the reply text plus any web-search URLs, and one shared parser
     * turns them into a PriceLookupResult. A null parse becomes a non-retryable exception carrying
     * a user-facing message.
     */
    suspend fun lookupReplacementPrice(
        settings: AppSettings,
        item: ItemEntity,
        currency: String,
        prompt: String,
    ): Result<PriceLookupResult> = withContext(Dispatchers.IO) {
        runCatching {
            val textAndUrls = when (settings.aiProvider) {
                AiProvider.OPENAI -> lookupPriceOpenAi(settings, prompt)
                AiProvider.ANTHROPIC -> lookupPriceAnthropic(settings, prompt)
                AiProvider.OPENROUTER -> lookupPriceOpenRouter(settings, prompt)
                AiProvider.LOCAL_OLLAMA -> {
                    // The local server has no web-search tool, so it gets a plain prompt without
                    // JSON mode and an empty URL list.
                    val raw = sendMultimodalPrompt(settings, prompt, emptyList(), expectJson = false)
                    raw to emptyList<String>()
                }
                // Gemini is rejected here. The IllegalStateException is caught by runCatching and
                // returned as a failed Result.
                AiProvider.GEMINI -> throw IllegalStateException("Gemini price lookup should be routed through GeminiClient")
            }

            val raw = textAndUrls.first
            val sourceUrls = textAndUrls.second
            // The reply is read like Gemini's: JSON cost, currency, source URL and reasoning, with
            // the web-search URLs as the source when the reply names none.
            GeminiJsonParser.parsePriceLookup(raw, currency, sourceUrls)
                ?: throw GeminiApiException(
                    httpCode = null,
                    isRetryable = false,
                    message = "Could not determine a replacement price right now. Enter one manually if needed.",
                )
        }
    }

    // region Per-provider price lookup helpers (web search with a plain chat fallback)
    private fun lookupPriceOpenAi(settings: AppSettings, prompt: String): Pair<String, List<String>> {
        // First tries the OpenAI Responses endpoint with the web_search_preview tool. A successful
        // reply with non-blank text is returned along with its annotation URLs. A successful but
        // blank reply, or a 400 or 404, falls through to a plain chat completion with no tools.
        // Any other status throws.
        val apiKey = requireKey(settings, AiProvider.OPENAI)
        val model = settings.activeModelName
        val requestBody = buildJsonObject {
            put("model", model)
            put("input", prompt)
            put("tools", buildJsonArray {
                add(buildJsonObject { put("type", "web_search_preview") })
            })
        }
        // executeJsonPostRaw does not judge the status code, so this method can choose between
        // falling back and throwing.
        val resp = executeJsonPostRaw(
            url = "${AiProvider.OPENAI.defaultBaseUrl}/responses",
            headers = bearerAuthHeader(apiKey),
            bodyJson = requestBody,
        )
        if (resp.isSuccessful) {
            // An unparseable body yields blank text here rather than an exception, which sends it
            // down the fallback path.
            val parsed = extractOpenAiResponsesTextAndUrls(resp.bodyString)
            if (parsed.first.isNotBlank()) return parsed
        } else if (resp.code != 400 && resp.code != 404) {
            throw buildProviderHttpException(AiProvider.OPENAI, resp.code, resp.bodyString)
        }
        // The fallback asks for JSON mode, so a 400 here gets one more retry without
        // response_format inside executeOpenAiChatRaw. No web search ran, so no source URLs are
        // returned.
        val fallback = sendOpenAiCompatibleChat(
            url = "${AiProvider.OPENAI.defaultBaseUrl}/chat/completions",
            headers = bearerAuthHeader(apiKey),
            provider = AiProvider.OPENAI,
            model = model,
            prompt = prompt,
            base64Images = emptyList(),
            expectJson = true,
            extraTopLevel = emptyMap(),
        )
        return fallback to emptyList()
    }

    /**
     * Same two-step pattern against the Anthropic Messages endpoint: first with the web-search
     * tool, then without it. Unlike the first attempt, a failing status on the fallback always
     * throws.
     */
    private fun lookupPriceAnthropic(settings: AppSettings, prompt: String): Pair<String, List<String>> {
        val apiKey = requireKey(settings, AiProvider.ANTHROPIC)
        val model = settings.activeModelName
        val headers = mapOf("x-api-key" to apiKey, "anthropic-version" to ANTHROPIC_VERSION)
        val body = buildAnthropicMessagesBody(model = model, prompt = prompt, base64Images = emptyList(), includeWebSearchTool = true)
        // Both attempts reuse the same x-api-key and version headers. Only the body changes, by
        // dropping the tools array.
        val resp = executeJsonPostRaw("${AiProvider.ANTHROPIC.defaultBaseUrl}/messages", headers, body)
        if (resp.isSuccessful) {
            // A body that is not a JSON object, or one with no content array, yields empty text
            // and falls through. A content array that holds no text throws from the extractor
            // instead.
            val parsed = extractAnthropicTextAndUrls(resp.bodyString)
            if (parsed.first.isNotBlank()) return parsed
        } else if (resp.code != 400 && resp.code != 404) {
            throw buildProviderHttpException(AiProvider.ANTHROPIC, resp.code, resp.bodyString)
        }
        val fallback = buildAnthropicMessagesBody(model = model, prompt = prompt, base64Images = emptyList(), includeWebSearchTool = false)
        val fallbackResp = executeJsonPostRaw("${AiProvider.ANTHROPIC.defaultBaseUrl}/messages", headers, fallback)
        if (!fallbackResp.isSuccessful) {
            throw buildProviderHttpException(AiProvider.ANTHROPIC, fallbackResp.code, fallbackResp.bodyString)
        }
        // The fallback result still goes through the extractor, so any citation URLs in its text
        // blocks are kept, and a reply with no text throws.
        return extractAnthropicTextAndUrls(fallbackResp.bodyString)
    }

    /**
     * OpenRouter enables web search through a top-level "plugins" entry, [{"id":"web"}], merged
     * into the chat body. Annotation URLs from the reply become the source list.
     */
    private fun lookupPriceOpenRouter(settings: AppSettings, prompt: String): Pair<String, List<String>> {
        val apiKey = requireKey(settings, AiProvider.OPENROUTER)
        val model = settings.activeModelName
        val headers = bearerAuthHeader(apiKey) + openRouterHeaders()
        val webExtra = mapOf(
            "plugins" to buildJsonArray {
                add(buildJsonObject { put("id", "web") })
            },
        )
        // runCatching here catches both HTTP failures and the empty-text exception from the
        // extractor. Only a GeminiApiException with httpCode 400 or 404 leads to the fallback. The
        // empty-text case carries a null code, so it is rethrown.
        val raw = runCatching {
            // expectJson is false, so no response_format is sent and executeOpenAiChatRaw skips
            // its own 400 retry. A 400 surfaces here as an exception.
            val root = executeOpenAiChatRaw(
                url = "${AiProvider.OPENROUTER.defaultBaseUrl}/chat/completions",
                headers = headers,
                provider = AiProvider.OPENROUTER,
                model = model,
                prompt = prompt,
                base64Images = emptyList(),
                expectJson = false,
                extraTopLevel = webExtra,
            )
            extractOpenAiChatTextAndAnnotations(root)
        }
        return raw.getOrElse { throwable ->
            if (throwable is GeminiApiException && (throwable.httpCode == 400 || throwable.httpCode == 404)) {
                // The fallback drops the plugin and asks for JSON mode. It returns an empty URL
                // list because no search ran.
                val fallback = sendOpenAiCompatibleChat(
                    url = "${AiProvider.OPENROUTER.defaultBaseUrl}/chat/completions",
                    headers = headers,
                    provider = AiProvider.OPENROUTER,
                    model = model,
                    prompt = prompt,
                    base64Images = emptyList(),
                    expectJson = true,
                    extraTopLevel = emptyMap(),
                )
                fallback to emptyList()
            } else {
                throw throwable
            }
        }
    }
    // endregion

    // region Multimodal prompt dispatch
    /**
     * Dispatch a prompt to [settings.aiProvider] and return the raw model reply text.
     * Handles auth headers, request/response shaping, and per-provider error mapping.
     * Gemini is not handled here and throws `IllegalStateException`.
     */
    internal fun sendMultimodalPrompt(
        settings: AppSettings,
        prompt: String,
        base64Images: List<String>,
        expectJson: Boolean,
    ): String = when (settings.aiProvider) {
        // requireKey throws before any request is built when the OpenAI key is blank.
        AiProvider.OPENAI -> sendOpenAiCompatibleChat(
            url = "${AiProvider.OPENAI.defaultBaseUrl}/chat/completions",
            headers = bearerAuthHeader(requireKey(settings, AiProvider.OPENAI)),
            provider = AiProvider.OPENAI,
            model = settings.activeModelName,
            prompt = prompt,
            base64Images = base64Images,
            expectJson = expectJson,
            extraTopLevel = emptyMap(),
        )
        // Anthropic has no JSON-mode flag in this body, so expectJson has no effect here. Images
        // go in as base64 blocks.
        AiProvider.ANTHROPIC -> {
            val apiKey = requireKey(settings, AiProvider.ANTHROPIC)
            val headers = mapOf("x-api-key" to apiKey, "anthropic-version" to ANTHROPIC_VERSION)
            val body = buildAnthropicMessagesBody(
                model = settings.activeModelName,
                prompt = prompt,
                base64Images = base64Images,
                includeWebSearchTool = false,
            )
            val resp = executeJsonPostRaw("${AiProvider.ANTHROPIC.defaultBaseUrl}/messages", headers, body)
            if (!resp.isSuccessful) {
                throw buildProviderHttpException(AiProvider.ANTHROPIC, resp.code, resp.bodyString)
            }
            // Citation URLs are dropped and only the joined text is returned. A reply with no text
            // blocks throws from the extractor.
            extractAnthropicTextAndUrls(resp.bodyString).first
        }
        AiProvider.OPENROUTER -> sendOpenAiCompatibleChat(
            url = "${AiProvider.OPENROUTER.defaultBaseUrl}/chat/completions",
            headers = bearerAuthHeader(requireKey(settings, AiProvider.OPENROUTER)) + openRouterHeaders(),
            provider = AiProvider.OPENROUTER,
            model = settings.activeModelName,
            prompt = prompt,
            base64Images = base64Images,
            expectJson = expectJson,
            extraTopLevel = emptyMap(),
        )
        // The local server is tried first at its OpenAI-compatible route, then at its native chat
        // route. The base URL has its trailing slashes removed, so a base ending in "/" does not
        // produce a double slash before "/v1/chat/completions".
        AiProvider.LOCAL_OLLAMA -> {
            val base = requireLocalBaseUrl(settings)
            // A blank local key means no Authorization header is sent at all, rather than an empty
            // bearer token.
            val apiKey = settings.localApiKey.trim().ifEmpty { null }
            val headers = if (apiKey == null) emptyMap() else bearerAuthHeader(apiKey)
            val model = settings.activeModelName
            // Falls back to the native Ollama API when the OpenAI-compatible endpoint answers 404/405.
            runCatching {
                sendOpenAiCompatibleChat(
                    url = "$base/v1/chat/completions",
                    headers = headers,
                    provider = AiProvider.LOCAL_OLLAMA,
                    model = model,
                    prompt = prompt,
                    base64Images = base64Images,
                    expectJson = expectJson,
                    extraTopLevel = emptyMap(),
                )
            }.getOrElse { throwable ->
                if (throwable is GeminiApiException && (throwable.httpCode == 404 || throwable.httpCode == 405)) {
                    // The native route is used only for 404 or 405 from the compatible endpoint,
                    // the statuses a server without that route would return. Network errors, other
                    // statuses and empty replies propagate.
                    sendNativeOllamaChat(
                        baseUrl = base,
                        headers = headers,
                        model = model,
                        prompt = prompt,
                        base64Images = base64Images,
                        expectJson = expectJson,
                    )
                } else {
                    throw throwable
                }
            }
        }
        AiProvider.GEMINI -> {
            throw IllegalStateException("Use Gemini path directly")
        }
    }

    /**
     * Posts to the native /api/chat route with stream=false so the server answers with one JSON
     * object, and adds format "json" when JSON is expected. Images go as a list of bare base64
     * strings on the message, with no data-URI prefix. Reply text is read from message.content. An
     * unparseable body or missing content leaves it empty, and that throws a non-retryable
     * exception.
     */
    private fun sendNativeOllamaChat(
        baseUrl: String,
        headers: Map<String, String>,
        model: String,
        prompt: String,
        base64Images: List<String>,
        expectJson: Boolean,
    ): String {
        val body = buildJsonObject {
            put("model", model)
            put("stream", false)
            if (expectJson) put("format", "json")
            put("messages", buildJsonArray {
                add(buildJsonObject {
                    put("role", "user")
                    put("content", prompt)
                    if (base64Images.isNotEmpty()) {
                        put("images", buildJsonArray { base64Images.forEach { add(JsonPrimitive(it)) } })
                    }
                })
            })
        }
        val resp = executeJsonPostRaw("$baseUrl/api/chat", headers, body)
        if (!resp.isSuccessful) {
            throw buildProviderHttpException(AiProvider.LOCAL_OLLAMA, resp.code, resp.bodyString)
        }
        val parsed = runCatching { json.parseToJsonElement(resp.bodyString).jsonObject }.getOrNull()
        val message = (((parsed?.get("message") as? JsonObject)?.get("content")) as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
        if (message.isNotBlank()) return message
        throw GeminiApiException(httpCode = null, isRetryable = false, message = "Local Ollama returned empty content")
    }
    // endregion

    // region OpenAI-compatible chat (OpenAI / OpenRouter / Local)
    private fun sendOpenAiCompatibleChat(
        url: String,
        headers: Map<String, String>,
        provider: AiProvider,
        model: String,
        prompt: String,
        base64Images: List<String>,
        expectJson: Boolean,
        extraTopLevel: Map<String, JsonElement>,
    ): String {
        // Sends the chat request and keeps only the reply text. Annotation URLs are discarded
        // here.
        val root = executeOpenAiChatRaw(url, headers, provider, model, prompt, base64Images, expectJson, extraTopLevel)
        return extractOpenAiChatTextAndAnnotations(root).first
    }

    /**
     * Build and send a multimodal chat completion request in the OpenAI-chat shape
     * (used by OpenAI, OpenRouter, and the local OpenAI-compatible endpoint).
     *
     * Retries once without `response_format: json_object` on HTTP 400.
     */
    private fun executeOpenAiChatRaw(
        url: String,
        headers: Map<String, String>,
        provider: AiProvider,
        model: String,
        prompt: String,
        base64Images: List<String>,
        expectJson: Boolean,
        extraTopLevel: Map<String, JsonElement>,
    ): JsonObject {
        // Builds the request body in the chat-completions shape. response_format is present only
        // when JSON mode is requested, and extraTopLevel entries are added before messages.
        fun buildBody(withJsonFormat: Boolean): JsonObject = buildJsonObject {
            put("model", model)
            put("temperature", 0.2)
            if (withJsonFormat) put("response_format", buildJsonObject { put("type", "json_object") })
            extraTopLevel.forEach { (key, value) -> put(key, value) }
            put("messages", buildJsonArray {
                add(buildJsonObject {
                    put("role", "user")
                    // Text-only prompts send content as a plain string. With images, content
                    // becomes an array holding the text part first, then one data-URI part per
                    // image, each labelled image/jpeg.
                    if (base64Images.isEmpty()) {
                        put("content", prompt)
                    } else {
                        put("content", buildJsonArray {
                            add(buildJsonObject {
                                put("type", "text")
                                put("text", prompt)
                            })
                            base64Images.forEach { imgBase64 ->
                                add(buildJsonObject {
                                    put("type", "image_url")
                                    put("image_url", buildJsonObject {
                                        put("url", "data:image/jpeg;base64,$imgBase64")
                                    })
                                })
                            }
                        })
                    }
                })
            })
        }

        // JSON mode is tried first. A 400 while expecting JSON triggers exactly one retry without
        // response_format. For example, a model that rejects json_object first returns 400, then
        // gets the same messages again without that field. Other statuses are not retried here.
        var resp = executeJsonPostRaw(url, headers, buildBody(expectJson))
        if (!resp.isSuccessful && expectJson && resp.code == 400) {
            resp = executeJsonPostRaw(url, headers, buildBody(false))
        }

        // This check covers the retried response when a retry happened, so the error reported is
        // the second attempt's.
        if (!resp.isSuccessful) {
            throw buildProviderHttpException(provider, resp.code, resp.bodyString)
        }

        // A success status with a non-JSON body becomes a non-retryable exception carrying that
        // success code, for example 200.
        return runCatching { json.parseToJsonElement(resp.bodyString).jsonObject }.getOrElse {
            throw GeminiApiException(
                httpCode = resp.code,
                isRetryable = false,
                message = "${provider.displayName} returned malformed JSON envelope",
            )
        }
    }
    // endregion

    // region Audio transcription (OpenAI, best-effort)
    /**
     * Extract audio from [videoFile] and transcribe it using OpenAI's audio endpoint.
     * Best-effort: returns "" if no OpenAI key is configured, no audio could be extracted
     * and the video is too large to upload, or both transcription models fail.
     */
    internal suspend fun transcribeAudioOpenAiBestEffort(settings: AppSettings, videoFile: File): String {
        // Reads the OpenAI key directly, not through requireKey, so a missing key returns ""
        // quietly instead of throwing.
        val apiKey = settings.openaiApiKey.trim()
        if (apiKey.isEmpty()) return ""

        // The extracted track is a separate file owned by this method and deleted in the finally
        // block. The 24 MiB limit (25,165,824 bytes) applies only when the original video is sent
        // instead.
        val extracted = mediaStorageHelper.extractAudioTrackToM4a(videoFile)
        // Without an extracted audio track the video itself is uploaded, if it fits the size limit.
        val inputFile = extracted ?: videoFile.takeIf { it.length() <= MAX_TRANSCRIPTION_BYTES } ?: return ""

        return try {
            // The media type follows the file extension only: .m4a is labelled audio/mp4, and
            // anything else is labelled video/mp4.
            val mediaType = if (inputFile.extension.equals("m4a", ignoreCase = true)) {
                "audio/mp4".toMediaType()
            } else {
                "video/mp4".toMediaType()
            }
            // Models are tried in list order, and the first non-blank transcript wins. The second
            // model is called only when the first fails or returns blank text. When both come back
            // blank, orEmpty turns the null into "".
            listOf("gpt-4o-mini-transcribe", "whisper-1").firstNotNullOfOrNull { model ->
                val multipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("model", model)
                    .addFormDataPart("file", inputFile.name, inputFile.asRequestBody(mediaType))
                    .build()

                val req = Request.Builder()
                    .url("${AiProvider.OPENAI.defaultBaseUrl}/audio/transcriptions")
                    .header("Authorization", "Bearer $apiKey")
                    .post(multipart)
                    .build()

                // A non-2xx status, a network error, malformed JSON or a missing "text" field all
                // collapse to "". takeIf then turns that into null, so firstNotNullOfOrNull moves
                // on to the next model.
                runCatching {
                    okHttpClient.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@use ""
                        val raw = resp.body?.string().orEmpty()
                        json.parseToJsonElement(raw).jsonObject["text"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                    }
                }.getOrDefault("").takeIf { it.isNotBlank() }
            }.orEmpty()
        } finally {
            // Only the extracted temp file is deleted, never the caller's video. runCatching keeps
            // a failed delete from replacing the result or an in-flight exception.
            if (extracted != null) runCatching { extracted.delete() }
        }
    }
    // endregion

    // region Anthropic + OpenAI body/parse helpers
    private fun buildAnthropicMessagesBody(
        model: String,
        prompt: String,
        base64Images: List<String>,
        includeWebSearchTool: Boolean,
    ): JsonObject = buildJsonObject {
        // max_tokens is sent on every Messages request and caps the reply at 4096 tokens.
        // Temperature 0.2 matches the chat-completions body.
        put("model", model)
        put("max_tokens", 4096)
        put("temperature", 0.2)
        // When enabled, the web-search tool is capped at 3 searches per request by max_uses.
        if (includeWebSearchTool) {
            put("tools", buildJsonArray {
                add(buildJsonObject {
                    put("type", "web_search_20250305")
                    put("name", "web_search")
                    put("max_uses", 3)
                })
            })
        }
        put("messages", buildJsonArray {
            add(buildJsonObject {
                put("role", "user")
                if (base64Images.isEmpty()) {
                    put("content", prompt)
                } else {
                    // Image blocks come first and the text block comes last, which is the reverse
                    // of the chat-completions order.
                    put("content", buildJsonArray {
                        base64Images.forEach { imgBase64 ->
                            add(buildJsonObject {
                                put("type", "image")
                                put("source", buildJsonObject {
                                    put("type", "base64")
                                    put("media_type", "image/jpeg")
                                    put("data", imgBase64)
                                })
                            })
                        }
                        add(buildJsonObject {
                            put("type", "text")
                            put("text", prompt)
                        })
                    })
                }
            })
        })
    }

    private fun extractOpenAiChatTextAndAnnotations(root: JsonObject): Pair<String, List<String>> {
        // Reads only the first choice. Content may be a plain string or an array of parts whose
        // "text" fields are joined with newlines. Blank text throws, so callers never receive an
        // empty reply from this path.
        val first = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
        val message = first?.get("message") as? JsonObject
        val content = message?.get("content")
        val text = when (content) {
            is JsonPrimitive -> content.contentOrNull.orEmpty().trim()
            is JsonArray -> content.mapNotNull { elem -> ((elem as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull }.joinToString("\n").trim()
            else -> ""
        }
        if (text.isBlank()) {
            throw GeminiApiException(httpCode = null, isRetryable = false, message = "AI model returned empty response text")
        }
        // Each annotation contributes either url_citation.url or a flat "url", in that order of
        // preference. Duplicates are kept here, unlike the Responses and Anthropic extractors.
        val annotationUrls = (message?.get("annotations") as? JsonArray)
            ?.mapNotNull { annotation ->
                val obj = annotation as? JsonObject ?: return@mapNotNull null
                ((obj["url_citation"] as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull
                    ?: (obj["url"] as? JsonPrimitive)?.contentOrNull
            }
            .orEmpty()
        return text to annotationUrls
    }

    private fun extractOpenAiResponsesTextAndUrls(raw: String): Pair<String, List<String>> {
        // Returns an empty pair instead of throwing on an unparseable body, so the caller can
        // decide to fall back.
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return "" to emptyList()
        val topLevelText = (root["output_text"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
        val urls = mutableListOf<String>()
        val textParts = mutableListOf<String>()
        (root["output"] as? JsonArray).orEmpty().forEach { outputElem ->
            val outputObj = outputElem as? JsonObject ?: return@forEach
            (outputObj["content"] as? JsonArray).orEmpty().forEach { contentElem ->
                val contentObj = contentElem as? JsonObject ?: return@forEach
                (contentObj["text"] as? JsonPrimitive)?.contentOrNull?.let { textParts.add(it) }
                (contentObj["annotations"] as? JsonArray).orEmpty().forEach { annotationElem ->
                    val annotationObj = annotationElem as? JsonObject ?: return@forEach
                    (annotationObj["url"] as? JsonPrimitive)?.contentOrNull?.let { urls.add(it) }
                }
            }
        }
        // The top-level output_text is preferred. Otherwise the text parts from every output item
        // are joined with newlines. distinct keeps each URL's first position.
        val finalText = if (topLevelText.isNotBlank()) topLevelText else textParts.joinToString("\n").trim()
        return finalText to urls.distinct()
    }

    private fun extractAnthropicTextAndUrls(raw: String): Pair<String, List<String>> {
        // Returns an empty pair when the body is not JSON or lacks a content array, but throws
        // when a content array is present and holds no text.
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return "" to emptyList()
        val content = root["content"] as? JsonArray ?: return "" to emptyList()
        val textParts = mutableListOf<String>()
        val urls = mutableListOf<String>()
        content.forEach { part ->
            val obj = part as? JsonObject ?: return@forEach
            // Only "text" blocks are read. Tool-use and search-result blocks are skipped, so URLs
            // come only from citations attached to text.
            when ((obj["type"] as? JsonPrimitive)?.contentOrNull) {
                "text" -> {
                    (obj["text"] as? JsonPrimitive)?.contentOrNull?.let { textParts.add(it) }
                    (obj["citations"] as? JsonArray).orEmpty().forEach { citation ->
                        val citationObj = citation as? JsonObject ?: return@forEach
                        (citationObj["url"] as? JsonPrimitive)?.contentOrNull?.let { urls.add(it) }
                    }
                }
            }
        }
        val text = textParts.joinToString("\n").trim()
        if (text.isBlank()) {
            throw GeminiApiException(httpCode = null, isRetryable = false, message = "Anthropic Claude returned empty response text")
        }
        return text to urls.distinct()
    }
    // endregion

    /** Lists the selected provider's models; Gemini's list comes from GeminiRepository. */
    private fun fetchAvailableModelsSync(settings: AppSettings): List<AvailableAiModel> = when (settings.aiProvider) {
        // Each branch GETs the provider's model list with its own auth headers and hands the raw
        // body to a matching parser. A blank key throws before any request is made.
        AiProvider.OPENAI -> ModelListParsers.parseOpenAiModelsJson(
            executeGetJson("${AiProvider.OPENAI.defaultBaseUrl}/models", bearerAuthHeader(requireKey(settings, AiProvider.OPENAI)), AiProvider.OPENAI),
        )
        AiProvider.ANTHROPIC -> ModelListParsers.parseAnthropicModelsJson(
            executeGetJson(
                "${AiProvider.ANTHROPIC.defaultBaseUrl}/models",
                mapOf("x-api-key" to requireKey(settings, AiProvider.ANTHROPIC), "anthropic-version" to ANTHROPIC_VERSION),
                AiProvider.ANTHROPIC,
            ),
        )
        AiProvider.OPENROUTER -> ModelListParsers.parseOpenRouterModelsJson(
            executeGetJson(
                "${AiProvider.OPENROUTER.defaultBaseUrl}/models",
                bearerAuthHeader(requireKey(settings, AiProvider.OPENROUTER)) + openRouterHeaders(),
                AiProvider.OPENROUTER,
            ),
        )
        // The local server is listed through the native /api/tags route rather than the
        // OpenAI-compatible one. It is sent without auth when no local key is set.
        AiProvider.LOCAL_OLLAMA -> {
            val base = requireLocalBaseUrl(settings)
            val apiKey = settings.localApiKey.trim().ifEmpty { null }
            val headers = if (apiKey == null) emptyMap() else bearerAuthHeader(apiKey)
            ModelListParsers.parseOllamaTagsJson(executeGetJson("$base/api/tags", headers, AiProvider.LOCAL_OLLAMA))
        }
        AiProvider.GEMINI -> throw IllegalStateException("Use Gemini path directly")
    }

    /**
     * Every image prompt in this class goes through this helper, and the request bodies label its
     * output as image/jpeg. The values 1600 and 85 are passed through unchanged.
     */
    private suspend fun fileToBase64Jpeg(file: File): String = mediaStorageHelper.prepareImageBase64(file, 1600, 85)

    /**
     * The parsed object is serialized back to a string because the shared parser works on text.
     */
    private fun parseDetectedItemListDto(obj: JsonObject): List<DetectedItemDto> =
        GeminiJsonParser.parseDetectedItems(obj.toString())

    private fun parseVideoScanResult(obj: JsonObject, provider: AiProvider, userPrompt: String, rawText: String): List<DetectedItemDto> =
        GeminiJsonParser.parseDetectedItems(rawText)

    /**
     * The body is read before the status check, so an error body feeds the exception message. A
     * GeminiApiException thrown inside use is not an IOException, so it passes through the catch
     * unchanged.
     */
    private fun executeGetJson(url: String, headers: Map<String, String>, provider: AiProvider): String {
        val req = Request.Builder().url(url).get().apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        return try {
            okHttpClient.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw buildProviderHttpException(provider, resp.code, bodyStr)
                bodyStr
            }
        } catch (exception: IOException) {
            // Only transport failures are marked retryable here. HTTP errors keep the retryability
            // decided by buildProviderHttpException.
            throw GeminiApiException(httpCode = null, isRetryable = true, message = "Network error calling ${provider.displayName}: ${exception.message}", cause = exception)
        }
    }

    /**
     * Sends a JSON POST and returns the status and full body without judging success, leaving
     * callers to choose between fallback and throwing.
     */
    private fun executeJsonPostRaw(
        url: String,
        headers: Map<String, String>,
        bodyJson: JsonObject,
    ): RawHttpResult {
        val req = Request.Builder()
            .url(url)
            .post(bodyJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .apply { headers.forEach { (key, value) -> header(key, value) } }
            .build()
        return try {
            // The body is read completely inside use, so the connection is released before callers
            // inspect the result.
            okHttpClient.newCall(req).execute().use { resp ->
                RawHttpResult(resp.code, resp.isSuccessful, resp.body?.string().orEmpty())
            }
        } catch (exception: IOException) {
            // Transport failures become a retryable exception with no HTTP code, which also keeps
            // them out of every 400/404/405 fallback check in this class.
            throw GeminiApiException(httpCode = null, isRetryable = true, message = "Network error: ${exception.message}", cause = exception)
        }
    }

    /** Extract a human-readable error message from the raw body and wrap into a [GeminiApiException] with a "Tap to open AI Settings." hint on 401/403. */
    private fun buildProviderHttpException(provider: AiProvider, code: Int, rawErrorBody: String): GeminiApiException {
        // Looks for a message in this order: error.message, then error as a plain string, then
        // top-level message. A body that is not JSON, or has none of these, yields null.
        val parsedMsg = runCatching {
            val element = json.parseToJsonElement(rawErrorBody) as? JsonObject
            ((element?.get("error") as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
                ?: (element?.get("error") as? JsonPrimitive)?.contentOrNull
                ?: (element?.get("message") as? JsonPrimitive)?.contentOrNull
        }.getOrNull()

        // Falls back to the first 240 characters of the raw body, then to "HTTP <code>" when the
        // body is blank.
        val concreteMessage = parsedMsg
            ?: rawErrorBody.take(240).takeIf { it.isNotBlank() }
            ?: "HTTP $code"
        // Auth failures (401 and 403) get a hint pointing the user to settings. Every other code
        // gets no suffix.
        val actionHint = when (code) {
            401, 403 -> " Tap to open AI Settings."
            else -> ""
        }
        // Only 408, 429 and 5xx are retryable. For example, a 429 with {"error":{"message":"Rate
        // limit"}} becomes "<provider display name> HTTP 429: Rate limit", marked retryable.
        return GeminiApiException(
            httpCode = code,
            isRetryable = code == 408 || code == 429 || code >= 500,
            message = "${provider.displayName} HTTP $code: $concreteMessage$actionHint",
        )
    }

    /**
     * A key that is blank after trimming fails with the settings-supplied configuration message,
     * before any network call.
     */
    private fun requireKey(settings: AppSettings, provider: AiProvider): String =
        settings.apiKeyFor(provider).trim().ifEmpty {
            throw GeminiApiException(httpCode = null, isRetryable = false, message = settings.missingAiConfigMessage)
        }

    /**
     * Trailing slashes are stripped so appended paths such as "/api/chat" join cleanly. A blank
     * result fails like a missing key.
     */
    private fun requireLocalBaseUrl(settings: AppSettings): String =
        settings.localBaseUrl.trim().trimEnd('/').ifEmpty {
            throw GeminiApiException(httpCode = null, isRetryable = false, message = settings.missingAiConfigMessage)
        }

    private fun bearerAuthHeader(key: String): Map<String, String> = mapOf("Authorization" to "Bearer $key")

    /**
     * These attribution headers are added to every OpenRouter call in this class: model listing,
     * prompts and price lookups.
     */
    private fun openRouterHeaders(): Map<String, String> = mapOf(
        "HTTP-Referer" to "https://vaultlens.example/",
        "X-Title" to "VaultLens",
    )

    /**
     * Holds the status and the fully read body, so the response can be closed before callers
     * branch on the result.
     */
    private data class RawHttpResult(
        val code: Int,
        val isSuccessful: Boolean,
        val bodyString: String,
    )

    companion object {
        // Sent as the anthropic-version header on every Anthropic request, including model
        // listing.
        private const val ANTHROPIC_VERSION = "2023-06-01"
        // Content type for every JSON POST body built by executeJsonPostRaw.
        private val JSON_MEDIA_TYPE = "application/json; charset=UTF-8".toMediaType()
        // Size ceiling for uploading the original video when no audio track could be extracted: 24
        // × 1024 × 1024 = 25,165,824 bytes.
        private const val MAX_TRANSCRIPTION_BYTES = 24 * 1024 * 1024L
    }
}
