/*
 * Turns raw JSON model-list responses from Gemini, OpenAI, Anthropic, OpenRouter and Ollama-style
 * endpoints into lists of AvailableAiModel for a model picker. Each parser follows the same path:
 * it parses the text into a JSON tree, returns an empty list when the root or the expected array
 * is missing, maps each element to a model or drops it, then removes duplicate ids and keeps the
 * first one. The parsers share only the immutable json instance and hold no other state, so they
 * can be called in any order. Gemini and OpenRouter rank results by a preferred-id list and then
 * sort alphabetically; OpenAI sorts only alphabetically, while Anthropic and Ollama keep the
 * response order.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.domain.model.AvailableAiModel
import com.privovik.vaultlens.domain.model.GeminiModelCatalog
import com.privovik.vaultlens.domain.model.GeminiTier
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object ModelListParsers {
    /**
     * Shared by every parser. Each one only calls parseToJsonElement, so the input is walked as a
     * generic tree instead of being decoded into classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses the Gemini models.list response and returns curated, stable,
     * text-capable models in a stable preferred order.
     *
     * Filter rules (applied in order):
     *  1. Only models that explicitly list `generateContent` are text-generation capable.
     *     Models with no `supportedGenerationMethods` field are included (assumed capable).
     *  2. Name must start with `gemini-`.
     *  3. Exclude by name token: embeddings, image generation, veo, tts, live-API,
     *     audio-specific variants, deep-research, computer-use, omni/multimodal-generation.
     *  4. Exclude preview (`-preview`), experimental (`-exp`), auto-alias (`-latest`)
     *     suffixes – they are not pinned, stable model IDs.
     *  5. Exclude dated snapshots (`-041`, `-0514`, `-20251022`, etc.) – only keep
     *     undated/stable model names.
     *  6. If [tier] is [GeminiTier.FREE], drop models known to be paid-only in [GeminiModelCatalog].
     *
     * When curated metadata exists in [GeminiModelCatalog], it is used for displayName
     * and paidOnly; otherwise the API's own displayName is used when present.
     */
    fun parseGeminiModelsJson(
        raw: String,
        /** If FREE tier, paid-only models are hidden from the list. */
        tier: GeminiTier? = null
    ): List<AvailableAiModel> {
        // Malformed JSON, or a root that is not an object, returns an empty list instead of
        // throwing.
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return emptyList()
        val arr = root["models"] as? JsonArray ?: return emptyList()
        // Maps each preferred id to its position. For example, the first entry of PREFERRED_ORDER
        // gets rank 0 and sorts ahead of everything else.
        val rankMap = GeminiModelCatalog.PREFERRED_ORDER.withIndex().associate { (i, id) -> id to i }

        val models = arr.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null

            // Rule 1 – must support generateContent
            val methods = (obj["supportedGenerationMethods"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList()
            // An empty list means the field was absent, was not an array, or held no string
            // entries. Those models are kept. A non-empty list must contain generateContent,
            // compared without regard to case.
            if (methods.isNotEmpty() && methods.none { it.equals("generateContent", ignoreCase = true) }) {
                return@mapNotNull null
            }

            // Rule 2 – gemini-* name
            val rawName = ((obj["name"] as? JsonPrimitive)?.contentOrNull ?: "").removePrefix("models/").trim()
            // A name such as "models/gemini-2.5-flash" becomes the id "gemini-2.5-flash". A
            // missing name becomes "" and is dropped here.
            if (rawName.isBlank()) return@mapNotNull null
            // Only the filters use the lower-cased copy. The id keeps the casing the API returned.
            val lower = rawName.lowercase(Locale.US)
            if (!lower.startsWith("gemini-")) return@mapNotNull null

            // Rules 3–5 – exclude non-text / experimental / dated variants
            if (GEMINI_EXCLUDED_TOKENS.any { lower.contains(it) }) return@mapNotNull null
            // The regex is anchored at the end. "gemini-1.5-flash-002" matches "-\d{3}" and
            // "gemini-2.5-flash-05-20" matches "-\d{2}-\d{2}", but "gemini-2.5-flash" does not
            // match.
            if (GEMINI_SNAPSHOT_REGEX.containsMatchIn(lower)) return@mapNotNull null
            // Exclude gemini-1.x, gemini-2.0-* and gemini-2.5-pro.
            if (lower.startsWith("gemini-1.") ||
                lower.startsWith("gemini-2.0") ||
                lower == "gemini-2.5-pro") return@mapNotNull null

            // Rule 6 – free-tier gating
            if (tier == GeminiTier.FREE && GeminiModelCatalog.isKnownPaidOnlyModel(rawName)) {
                return@mapNotNull null
            }

            // The paid-only check above runs for every tier, but it only drops models when the
            // tier is FREE. A null tier keeps paid models.
            val curated = GeminiModelCatalog.findMetadata(rawName)
            val apiDisplay = (obj["displayName"] as? JsonPrimitive)?.contentOrNull?.trim()?.ifBlank { null }

            if (curated != null) {
                // The curated entry supplies requiresPaidTier and any other fields. The id is
                // replaced with the API's own name, and a blank curated displayName falls back to
                // the API's name, then to the id.
                curated.copy(
                    id = rawName,
                    displayName = curated.displayName.ifBlank { apiDisplay ?: rawName }
                )
            } else {
                // Without curated metadata, the paid flag still comes from the catalog lookup, so
                // a known paid model can be marked here when the tier is not FREE.
                AvailableAiModel(
                    id = rawName,
                    displayName = apiDisplay ?: rawName,
                    requiresPaidTier = GeminiModelCatalog.isKnownPaidOnlyModel(rawName)
                )
            }
        }

        // distinctBy keeps the first occurrence. Models missing from PREFERRED_ORDER share rank
        // Int.MAX_VALUE, so they follow every ranked model in alphabetical order by id.
        return models
            .distinctBy { it.id }
            .sortedWith(compareBy({ rankMap[it.id] ?: Int.MAX_VALUE }, { it.id }))
    }

    /**
     * Tokens that cause a model to be excluded entirely.
     * These identify model *types* that should never appear in a text-extraction picker.
     */
    private val GEMINI_EXCLUDED_TOKENS = listOf(
        "embedding",
        "aqa",
        "imagen",
        "veo",
        "tts",
        "live",
        "-image",
        "nano-banana",
        "transcribe",
        "omni",
        "robotics",
        "computer-use",
        "decision",
        "deep-research",
        "customtools",
        // Audio-specific dialog/native-audio variants
        "-audio",
        // Non-stable lifecycle variants
        "-exp",
        "-preview",
        "-latest"
    )

    /** Matches dated snapshot suffixes like `-0514`, `-041`, `-20251022`. */
    private val GEMINI_SNAPSHOT_REGEX = Regex("-(?:\\d{3}|\\d{2}-\\d{2}|\\d{4,})$")

    /**
     * Keeps only ids in the listed chat families, then drops any id that contains an excluded
     * token.
     */
    fun parseOpenAiModelsJson(raw: String): List<AvailableAiModel> {
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return emptyList()
        val arr = root["data"] as? JsonArray ?: return emptyList()

        val models = arr.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = (obj["id"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            if (id.isBlank()) return@mapNotNull null

            val lower = id.lowercase(Locale.ROOT)
            // These are prefix checks, so "o3" also admits ids such as "o3-mini", and "gpt-4"
            // admits "gpt-4o" and "gpt-4.1".
            val isChatFamily = lower.startsWith("gpt-4") ||
                lower.startsWith("gpt-5") ||
                lower.startsWith("o3") ||
                lower.startsWith("o4") ||
                lower.startsWith("chatgpt-")
            if (!isChatFamily) return@mapNotNull null

            val excluded = listOf(
                "embedding", "whisper", "tts", "dall-e", "realtime", "audio",
                "transcribe", "moderation", "babbage", "davinci", "search", "codex"
            )
            // This is a substring match against the lower-cased id. For example,
            // "gpt-4o-audio-preview" is dropped by "audio" and "gpt-4o-mini-search-preview" by
            // "search".
            if (excluded.any { lower.contains(it) }) return@mapNotNull null

            AvailableAiModel(id = id, displayName = id)
        }

        // There is no preferred ranking for OpenAI, so the order is purely alphabetical by id.
        return models
            .distinctBy { it.id }
            .sortedBy { it.id }
    }

    /**
     * Keeps every entry that has a non-blank id. Nothing is filtered or sorted, so the response
     * order is preserved.
     */
    fun parseAnthropicModelsJson(raw: String): List<AvailableAiModel> {
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return emptyList()
        val arr = root["data"] as? JsonArray ?: return emptyList()

        return arr.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = (obj["id"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            if (id.isBlank()) return@mapNotNull null
            // A missing or blank display_name falls back to the id.
            val display = (obj["display_name"] as? JsonPrimitive)?.contentOrNull?.trim()?.ifBlank { null } ?: id
            AvailableAiModel(id = id, displayName = display)
        }.distinctBy { it.id }
    }

    fun parseOpenRouterModelsJson(raw: String): List<AvailableAiModel> {
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return emptyList()
        val arr = root["data"] as? JsonArray ?: return emptyList()

        // These ids serve two purposes. They are kept even when no image-input signal is present,
        // and they set the sort rank.
        val preferredOrder = listOf(
            "google/gemini-2.5-flash",
            "google/gemini-2.5-pro",
            "openai/gpt-4.1-mini",
            "openai/gpt-4o",
            "anthropic/claude-sonnet-4",
            "qwen/qwen2.5-vl-72b-instruct",
            "meta-llama/llama-3.2-90b-vision-instruct"
        )

        val models = arr.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = (obj["id"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            if (id.isBlank()) return@mapNotNull null

            val arch = obj["architecture"] as? JsonObject
            val inputModalities = (arch?.get("input_modalities") as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.lowercase(Locale.ROOT) }
                .orEmpty()
            val modality = (arch?.get("modality") as? JsonPrimitive)?.contentOrNull.orEmpty().lowercase(Locale.ROOT)
            // Either source is enough. The modality string is a substring check, so any value
            // containing "image" qualifies.
            val supportsImageInput = inputModalities.contains("image") || modality.contains("image")
            if (!supportsImageInput && !preferredOrder.contains(id)) return@mapNotNull null

            // OpenRouter's "name" field becomes the display name, with the id as the fallback.
            val display = (obj["name"] as? JsonPrimitive)?.contentOrNull?.trim()?.ifBlank { null } ?: id
            AvailableAiModel(id = id, displayName = display)
        }.distinctBy { it.id }

        val rankMap = preferredOrder.withIndex().associate { it.value to it.index }
        // Sorting happens before take(60), so preferred models always survive the truncation. The
        // remaining slots go to the alphabetically first ids.
        return models
            .sortedWith(compareBy({ rankMap[it.id] ?: Int.MAX_VALUE }, { it.id }))
            .take(60)
    }

    /**
     * Accepts two response shapes: a "models" array whose entries carry "name", or a "data" array
     * whose entries carry "id".
     */
    fun parseOllamaTagsJson(raw: String): List<AvailableAiModel> {
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return emptyList()

        val modelsArr = root["models"] as? JsonArray
        // If "models" is an array, even an empty one, that result is returned and "data" is never
        // read.
        if (modelsArr != null) {
            return modelsArr.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                val name = (obj["name"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
                if (name.isBlank()) return@mapNotNull null
                AvailableAiModel(id = name, displayName = name)
            }.distinctBy { it.id }
        }

        // This is the fallback shape. When neither array is present, the result is an empty list.
        val dataArr = root["data"] as? JsonArray ?: return emptyList()
        return dataArr.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = (obj["id"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            if (id.isBlank()) return@mapNotNull null
            AvailableAiModel(id = id, displayName = id)
        }.distinctBy { it.id }
    }
}
