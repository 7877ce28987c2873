package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.local.ItemEntity
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSink
import kotlin.math.roundToInt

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
 * isRetryable tells callers whether repeating the same request may succeed. upstreamHttpMessage
 * defaults to "", but formatGeminiHttpError can set it to null.
 */
class GeminiApiException(
    val httpCode: Int?,
    val isRetryable: Boolean,
    message: String,
    cause: Throwable? = null,
    val isPaidTierRequired: Boolean = false,
    /** Full parsed HTTP error body (Google typically returns `error.message` here). */
    val upstreamHttpMessage: String? = ""
) : Exception(message, cause)

class GeminiRepository(
    private val api: GeminiFlashApi,
    private val mediaDir: File,
    private val okHttpClient: OkHttpClient
) {
    /**
     * coerceInputValues makes a JSON null or an unknown enum value for a field with a default fall
     * back to that default. ignoreUnknownKeys lets the model add extra fields without failing the
     * decode.
     */
    private val wireJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private val fileCache = ConcurrentHashMap<String, GeminiFileApiDto.FileUploadResponse>()

    data class PhotoScanOutput(
        val items: List<AnalyzedItemDto> = emptyList(),
        /** Which effective model string was used (after routing overrides). */
        val modelUsed: String = ""
    )

    data class SerialScanOutput(val plate: SerialPlateDto, val modelUsed: String = "")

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
        require(apiKey.isNotBlank()) { "Gemini API key is required." }
        val configuredModel = TierRouting.resolveModel(preferredModel, monthlyBudgetUsd, TaskKind.PHOTO_INVENTORY)
        // Falls back to the routed id when canonicalization yields blank. modelUsed reports this
        // final id, not preferredModel.
        val model = GeminiModelConsolidation.canonicalModelId(configuredModel).ifBlank { configuredModel }
        val mime = mimeFromFile(photo)
        val fileRef = getOrUploadFile(photo, apiKey, onUploadProgress)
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
        // Malformed JSON throws a SerializationException from decodeFromString, and this method
        // does not catch it.
        val wrapper = wireJson.decodeFromString<PhotoScanEnvelopeDto>(cleaned)
        return PhotoScanOutput(items = wrapper.items, modelUsed = model)
    }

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
     * Returns false for null or message-less throwables. A 5xx GeminiApiException returns false
     * when the lowercased DEFAULT_MODEL contains "lite". Otherwise it returns true only if the
     * message mentions "free tier" and DEFAULT_MODEL contains " pro" with a leading space.
     */
    fun looksLikeFreeTier500ErrorBudgetTrap(t: Throwable?): Boolean {
        if (t == null) return false
        val preferredModel = com.privovik.vaultlens.domain.SettingsKeys.DEFAULT_MODEL.lowercase()
        if (t is GeminiApiException && t.httpCode in 500..599) {
            if (preferredModel.contains("lite")) return false
        }
        val s = t.message?.lowercase() ?: return false
        return "free tier" in s && " pro" in preferredModel
    }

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

    private fun mimeFromFile(file: File): String {
        // Matching is case-insensitive. Any other extension, including none, is sent as
        // image/jpeg.
        val ext = file.extension.lowercase()
        return when (ext) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "heic" -> "image/heic"
            else -> "image/jpeg"
        }
    }

    private fun extractFirstText(response: GeminiFlashResponseDto): String {
        // Reads only the first candidate and its first part that has text. Anything else becomes a
        // non-retryable exception with httpCode 0.
        return response.candidates.firstOrNull()?.content?.parts?.firstNotNullOfOrNull { it.text }
            ?: throw GeminiApiException(0, false, "Gemini returned no text candidate.")
    }

    /**
     * Strips Markdown code fences, then cuts out the first balanced JSON object or array, so prose
     * before or after the payload is dropped. Only brackets of the opening kind are counted,
     * including any inside string values. Example: "Sure: {"a":{"b":1}} done" yields
     * {"a":{"b":1}}. With no bracket, the fence-stripped text is returned; if the brackets never
     * balance, everything from the first bracket to the end is returned.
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
            if (ch == open) depth.addLast(close)
            else if (ch == close) depth.removeLastOrNull()
            // A non-local return from cleanJsonPayload, since forEachIndexed is inline. Depth is
            // first pushed at index start, so this can't fire before the opening bracket is
            // counted.
            if (depth.isEmpty()) return withoutFences.substring(start, i + 1)
        }
        return withoutFences.substring(start)
    }

    private fun generationConfigFor(quality: ImageQuality): GenerationConfigDto {
        // The output token cap grows with image quality: 2048, 4096 or 8192.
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

    private fun buildPhotoScanPrompt(currency: String, promptHint: String): String {
        // The hint goes on its own line, and only when it is non-blank.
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

    private fun buildSerialPlatePrompt(): String {
        return """
            You are performing precision OCR on a cropped manufacturer serial/model rating plate.
            Read every character carefully (distinguish O vs 0, I vs 1, S vs 5, B vs 8).
            Return ONLY JSON: {"manufacturer":"","modelNumber":"","serialNumber":"","manufactureDate":"","itemTypeGuess":"","confidenceScore":0.9,"aiReasoning":""}.
            Leave unreadable fields as empty string "" and explain legibility in aiReasoning. confidenceScore must be 0.0 to 1.0.
        """.trimIndent()
    }

    private fun buildPriceLookupPrompt(item: ItemEntity, currency: String): String {
        val details = buildString {
            append("Item: ${item.name}")
            if (item.brand.isNotBlank()) append(", Brand: ${item.brand}")
            if (item.modelNumber.isNotBlank()) append(", Model: ${item.modelNumber}")
            if (item.category.isNotBlank()) append(", Category: ${item.category}")
            append(", Condition: ${item.condition.name}")
            if (item.description.isNotBlank()) append(", Description: ${item.description}")
            // The original price is labelled with the item's own currency, which can differ from
            // the target currency.
            if (item.purchasePrice != null) append(", Original Purchase Price: ${item.purchasePrice} ${item.currency}")
        }

        return """
            Use Google Search to find the current retail replacement cost for a like-kind-and-quality new (or current market equivalent if discontinued) replacement of this item in $currency.
            $details
            Respond ONLY with valid JSON (no markdown commentary) with keys:
            {"estimatedReplacementCost": 0.0, "currency": "$currency", "sourceUrl": "https://...", "reasoning": "brief justification citing product/retailer match"}.
        """.trimIndent()
    }

    private class ProgressFileRequestBody(
        private val file: File,
        private val mediaType: MediaType,
        private val onFraction: ((Float) -> Unit)
    ) : RequestBody() {
        override fun contentType(): MediaType = mediaType
        /**
         * Must equal the number of bytes writeTo sends, so the file must not change while it is
         * uploading.
         */
        override fun contentLength(): Long = file.length()
        /**
         * Progress state is local, so each call to writeTo reports again from zero.
         */
        override fun writeTo(sink: BufferedSink) {
            // Clamped to 1 so an empty file can't divide by zero. An empty file ends on the first
            // read and never calls onFraction.
            val total = file.length().coerceAtLeast(1L)
            var uploaded = 0L
            val buffer = ByteArray(64 * 1024)
            var lastReportedPct = -1
            file.inputStream().use { fis ->
                while (true) {
                    val read = fis.read(buffer)
                    if (read <= 0) break
                    sink.write(buffer, 0, read)
                    uploaded += read
                    val fraction = (uploaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    val pct = (fraction * 100f).roundToInt()
                    // Throttles callbacks to steps of at least 2 percentage points, and always
                    // reports 100. lastReportedPct starts at -1, so a first chunk rounding to 0%
                    // is not reported. Example: a 100 MiB file read in 64 KiB chunks gains about
                    // 0.06% per chunk, so it reports roughly every 32 chunks.
                    if (pct != lastReportedPct && (pct - lastReportedPct >= 2 || pct == 100)) {
                        lastReportedPct = pct
                        onFraction(fraction)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * A separate instance with the same settings, because the companion cannot reach the
         * repository's instance field.
         */
        private val wireJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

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
            // Prefers error.message from a JSON body. If parsing fails or that message is blank,
            // falls back to the whole trimmed body. A null body gives an empty string, which
            // becomes "HTTP <code>" below.
            val primaryMessage = rawErrorBody
                ?.let { body ->
                    runCatching {
                        val obj = wireJson.parseToJsonElement(body) as? JsonObject
                        ((obj?.get("error") as? JsonObject)?.get("message") as? JsonPrimitive)
                            ?.contentOrNull
                            ?.trim()
                    }.getOrNull()?.takeIf { it.isNotBlank() }
                } ?: rawErrorBody?.trim().orEmpty()
            val detail = primaryMessage.ifBlank { "HTTP $code" }
            // Locale.US keeps the keyword checks below independent of the device locale.
            val lower = detail.lowercase(Locale.US)

            val modelFromError = MODEL_IN_ERROR_REGEX.find(detail)?.groupValues?.getOrNull(1)?.trim()
            // An explicit modelName wins over a name scraped from the error text. A "models/"
            // prefix is removed so the message shows the bare id.
            val resolvedModel = modelName?.trim()
                ?.removePrefix("models/")
                ?.takeIf { it.isNotBlank() }
                ?: modelFromError?.removePrefix("models/")?.takeIf { it.isNotBlank() }

            val modelSuffix = resolvedModel?.let { " for $it" }.orEmpty()
            // The first line of the detail, capped at 260 characters, for the key-rejected
            // message.
            val upstreamSnippet = detail
                .lineSequence()
                .firstOrNull()
                ?.take(260)
                ?.takeIf { it.isNotBlank() }
                ?: "HTTP $code"

            return when {
                // This branch must stay before the plain 429 branch. It needs all three: code 429,
                // "free_tier" or "free tier", and "limit: 0". Only this branch sets
                // isPaidTierRequired.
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
                code == 429 -> GeminiApiException(
                    httpCode = code,
                    isRetryable = true,
                    message = "Gemini rate limit reached (HTTP 429)$modelSuffix. " +
                        "You temporarily hit your per-minute or daily quota — wait a moment and retry, " +
                        "or try gemini-3.5-flash-lite.",
                    upstreamHttpMessage = detail,
                )
                code == 404 -> GeminiApiException(
                    httpCode = code,
                    isRetryable = false,
                    message = "Model ${resolvedModel ?: "selected"} is unavailable or deprecated (HTTP 404). " +
                        "Pick one of the latest models in AI Settings.",
                    upstreamHttpMessage = detail,
                )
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
