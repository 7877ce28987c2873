/*
 * Turns free-form model text into detected inventory items, serial-plate readings and
 * replacement-price lookups. Each public parser first runs extractJsonPayload to remove fences and
 * surrounding prose, parses what is left into a JsonElement inside runCatching, and then picks
 * which object or objects to read. Fields are read through the private JsonObject extension
 * helpers, which try several key aliases in order and coerce strings, numbers and dates. A parse
 * failure or a missing required value gives null or an empty list. The object holds only immutable
 * shared values, the Json instance and the regexes.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.ItemCondition
import java.time.LocalDate
import java.time.Year
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Parses Gemini text responses into app DTOs using [Json] with lenient parsing.
 *
 * Handles markdown fences (```json ... ```), leading/trailing prose, and minor schema variations.
 * Never throws; returns null or empty lists on unrecoverable failure.
 */
object GeminiJsonParser {
    /**
     * Lenient [Json] parser tolerant of minor schema variations:
     * unknown keys ignored, lenient primitives, coerced input values.
     */
    private val lenientJson: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Matches an opening fence with any language tag (for example "```kotlin" plus its newline),
     * only at the very start of the trimmed text.
     */
    private val fenceOpenRegex = Regex("^```[a-zA-Z0-9_-]*\\s*")
    /**
     * Matches a closing fence only at the very end, so a response that was cut off before its
     * closing fence still has its opening fence removed.
     */
    private val fenceCloseRegex = Regex("\\s*```$")
    /**
     * The lazy group stops at the first closing fence. With a tag other than json, such as
     * "```js", the tag stays in the captured text, and the brace scan later skips past it.
     */
    private val fencedBlockRegex = Regex("```(?:json|JSON)?\\s*([\\s\\S]*?)```")

    /**
     * Returns parsed inventory items, or empty list if nothing parseable.
     *
     * @param rawText Raw response body (may contain markdown fences or surrounding prose).
     */
    fun parseDetectedItems(
        rawText: String,
        defaultCurrency: String = "CAD",
    ): List<DetectedItemDto> {
        val jsonPayload = extractJsonPayload(rawText)
        if (jsonPayload.isBlank()) return emptyList()

        // Malformed JSON becomes null here, so the function returns an empty list instead of
        // propagating the exception.
        val root = runCatching { lenientJson.parseToJsonElement(jsonPayload) }.getOrNull()
            ?: return emptyList()

        // Three shapes are accepted: a bare array of items, a wrapper object holding the array, or
        // a single item object. Array entries that are not objects are dropped.
        val itemElements: List<JsonObject> = when (root) {
            is JsonArray -> root.filterIsInstance<JsonObject>()
            is JsonObject -> {
                // Wrapper keys are tried in order, and the first one whose value is an array wins.
                // A key that is present but holds a non-array falls through to the next alias.
                val arrayNode =
                    root["items"] as? JsonArray ?: root["detectedItems"] as? JsonArray ?: root["detected_items"] as? JsonArray
                        ?: root["inventory"] as? JsonArray
                // Without a wrapper array, the root object itself is read as one item.
                when {
                    arrayNode != null -> arrayNode.filterIsInstance<JsonObject>()
                    else -> listOf(root)
                }
            }
            else -> emptyList()
        }

        // Entries rejected by parseSingleItem are silently left out of the result.
        return itemElements.mapNotNull { parseSingleItem(it) }
    }

    /**
     * Parses a serial-plate reading. Returns null when nothing parseable or when manufacturer,
     * model number, serial number and item type are all blank.
     */
    fun parseSerialPlate(rawText: String): SerialPlateResult? {
        val jsonPayload = extractJsonPayload(rawText)
        if (jsonPayload.isBlank()) return null

        val root = runCatching { lenientJson.parseToJsonElement(jsonPayload) }.getOrNull()
            ?: return null

        // Reads a nested "plate" object when present. For an array, only the first element is
        // used, and a non-object first element yields null.
        val obj: JsonObject = when (root) {
            is JsonObject -> root["plate"] as? JsonObject ?: root
            is JsonArray -> root.firstOrNull() as? JsonObject
            else -> null
        } ?: return null

        val manufacturer = obj.stringAny("manufacturer", "brand", "make")
        val modelNumber = obj.stringAny("modelNumber", "model_number", "model")
        val serialNumber = obj.stringAny("serialNumber", "serial_number", "serial")
        val manufactureDate = obj.stringAny("manufactureDate", "manufacture_date", "date")
        val itemTypeGuess = obj.stringAny("itemTypeGuess", "item_type_guess", "itemType", "category", "type")
        // A non-finite value is discarded before clamping, so NaN falls back to 0.5, while 1.7 is
        // clamped to 1.0.
        val confidence = obj.floatAny("confidenceScore", "confidence_score", "confidence", "aiConfidence")
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f) ?: 0.5f
        val aiReasoning = obj.stringAny("aiReasoning", "ai_reasoning", "reasoning", "notes")

        // A date or reasoning alone does not count as a reading.
        if (manufacturer.isBlank() && modelNumber.isBlank() && serialNumber.isBlank() && itemTypeGuess.isBlank()) {
            return null
        }

        return SerialPlateResult(
            manufacturer,
            modelNumber,
            serialNumber,
            manufactureDate,
            itemTypeGuess,
            confidence,
            aiReasoning,
        )
    }

    /**
     * Parses a replacement-price lookup. Returns null when no finite, non-negative cost is present.
     *
     * @param fallbackCurrency Used when the response omits currency or names an unsupported one.
     * @param groundingUrls Candidate source URLs used when the response has no http(s) URL of its own.
     */
    fun parsePriceLookup(
        rawText: String,
        fallbackCurrency: String,
        groundingUrls: List<String> = emptyList(),
    ): PriceLookupResult? {
        val jsonPayload = extractJsonPayload(rawText)
        if (jsonPayload.isBlank()) return null

        val root = runCatching { lenientJson.parseToJsonElement(jsonPayload) }.getOrNull()
            ?: return null

        val obj: JsonObject = when (root) {
            is JsonObject -> root["priceLookup"] as? JsonObject ?: root
            is JsonArray -> root.firstOrNull() as? JsonObject
            else -> null
        } ?: return null

        // Aliases are tried in order, and the first one yielding a number wins. Formatted strings
        // are accepted by doubleAny, so "$1,299.00" gives 1299.0.
        val cost = obj.doubleAny(
            "estimatedReplacementCost",
            "estimated_replacement_cost",
            "replacementCost",
            "replacement_cost",
            "replacementValue",
            "replacement_value",
            "price",
        ) ?: return null
        if (cost.isNaN() || cost.isInfinite() || cost < 0.0) return null

        val rawCurrency = obj.stringAny("currency")
        // A blank or unsupported currency uses fallbackCurrency instead, and both paths go through
        // CurrencyConfig.normalizeCode.
        val resolvedCurrency = if (rawCurrency.isNotBlank() && CurrencyConfig.isSupported(rawCurrency)) {
            CurrencyConfig.normalizeCode(rawCurrency)
        } else {
            CurrencyConfig.normalizeCode(fallbackCurrency)
        }

        // Only an http or https scheme (any case) is kept. Any other value becomes null, so the
        // grounding URLs are consulted.
        val jsonUrl = obj.stringAny("sourceUrl", "source_url", "url", "referenceUrl")
            .takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
        // Takes the first grounding URL that passes the same scheme check. This may still be null.
        val resolvedUrl = jsonUrl ?: groundingUrls.firstOrNull {
            it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
        }

        val reasoning = obj.stringAny("reasoning", "aiReasoning", "ai_reasoning", "explanation", "notes")

        return PriceLookupResult(cost, resolvedCurrency, resolvedUrl, reasoning)
    }

    /**
     * Strips markdown code fences and extracts the outermost JSON object or array by
     * balanced-brace scanning. Returns empty string if the input is blank.
     */
    fun extractJsonPayload(rawText: String): String {
        val trimmed = rawText.trim()
        if (trimmed.isEmpty()) return ""

        // A fenced block anywhere in the text takes priority, so prose before or after the fence
        // is ignored.
        val fromFence = fencedBlockRegex.find(trimmed)?.groupValues?.get(1)?.trim()
        // Without a complete fence pair, a stray leading or trailing fence is stripped from the
        // whole text instead.
        val candidate = when {
            fromFence != null -> fromFence
            else -> trimmed
                .replace(fenceOpenRegex, "")
                .replace(fenceCloseRegex, "")
                .trim()
        }

        // If the candidate contains no brace or bracket, it is returned unchanged and left to the
        // JSON parse to accept or reject.
        return findOutermostBalancedJson(candidate) ?: candidate
    }

    private fun parseSingleItem(obj: JsonObject): DetectedItemDto? {
        val name = obj.stringAny("name", "itemName", "item_name", "title")
        val brand = obj.stringAny("brand", "manufacturer", "make")
        val modelNumber = obj.stringAny("modelNumber", "model_number", "model")
        val serialNumber = obj.stringAny("serialNumber", "serial_number", "serial")

        // A missing name is built from brand and model, for example brand "Sony" with a blank
        // model gives "Sony".
        val resolvedName = name.ifBlank { listOf(brand, modelNumber).filter { it.isNotBlank() }.joinToString(" ") }
        // An item with no name, brand or model is rejected. Every other field is optional.
        if (resolvedName.isBlank() && brand.isBlank() && modelNumber.isBlank()) return null

        val category = obj.stringAny("category", "type").ifBlank { "General" }
        // A missing, zero or negative quantity becomes 1. A value of 2.7 truncates to 2 in intAny.
        val quantity = (obj.intAny("quantity", "qty", "count") ?: 1).coerceAtLeast(1)
        val condition = parseCondition(obj.stringAny("condition"))
        // An invalid price becomes null rather than rejecting the item. The same rule applies to
        // the replacement cost below.
        val purchasePrice = obj.doubleAny("purchasePrice", "purchase_price", "paidPrice")
            ?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
        val purchaseDateMillis = obj.dateMillisAny(
            "purchaseDateMillis",
            "purchase_date_millis",
            "purchaseDate",
            "purchase_date",
        )
        // The alias list differs from parsePriceLookup: it adds "estimatedValue" and has no
        // "price".
        val replacementCost = obj.doubleAny(
            "estimatedReplacementCost",
            "estimated_replacement_cost",
            "replacementValue",
            "replacement_value",
            "replacementCost",
            "replacement_cost",
            "estimatedValue",
        )?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
        val notes = obj.stringAny("notes", "description", "details")
        // A missing or non-finite value defaults to 0.5, and the result is clamped to the range 0
        // to 1.
        val confidence = (obj.floatAny("confidenceScore", "confidence_score", "confidence", "aiConfidence")
            ?.takeIf { it.isFinite() } ?: 0.5f
            ).coerceIn(0f, 1f)
        val aiReasoning = obj.stringAny("aiReasoning", "ai_reasoning", "reasoning")

        val box2d = obj.boundingBoxAny("box_2d", "box2d", "boundingBox", "bounding_box", "bbox")
        val timestampSeconds = obj.timestampSecondsAny(
            "timestampSeconds",
            "timestamp_seconds",
            "bestFrameSeconds",
            "best_frame_seconds",
            "timestamp",
        )

        return DetectedItemDto(
            name = resolvedName,
            category = category,
            brand = brand,
            modelNumber = modelNumber,
            serialNumber = serialNumber,
            quantity = quantity,
            condition = condition,
            purchasePrice = purchasePrice,
            purchaseDateMillis = purchaseDateMillis,
            estimatedReplacementCost = replacementCost,
            notes = notes,
            confidenceScore = confidence,
            aiReasoning = aiReasoning,
            box2d = box2d,
            timestampSeconds = timestampSeconds,
        )
    }

    /**
     * Maps loose condition wording to ItemCondition, defaulting to GOOD when the text is blank or
     * unrecognised.
     */
    private fun parseCondition(raw: String): ItemCondition {
        val cleaned = raw.trim().uppercase(Locale.US)
        if (cleaned.isEmpty()) return ItemCondition.GOOD
        // An exact enum name, ignoring case and surrounding space, is checked before any keyword
        // matching.
        ItemCondition.entries.firstOrNull { it.name == cleaned }?.let { return it }
        // Order matters: "Like new but worn" becomes EXCELLENT because that check runs before
        // FAIR. "LIKE NEW" does not match the NEW branch, which needs exactly "NEW" or "BRAND
        // NEW".
        return when {
            cleaned == "NEW" || cleaned.contains("BRAND NEW") -> ItemCondition.NEW
            cleaned.contains("EXCELLENT") || cleaned.contains("MINT") || cleaned.contains("LIKE NEW") -> ItemCondition.EXCELLENT
            cleaned.contains("FAIR") || cleaned.contains("WORN") -> ItemCondition.FAIR
            cleaned.contains("POOR") || cleaned.contains("DAMAGED") || cleaned.contains("BROKEN") -> ItemCondition.POOR
            else -> ItemCondition.GOOD
        }
    }

    /**
     * Finds the first balanced top-level JSON object or array using a string-aware brace
     * scanner so prose or trailing text does not break extraction.
     */
    private fun findOutermostBalancedJson(text: String): String? {
        val firstObj = text.indexOf('{')
        val firstArr = text.indexOf('[')
        if (firstObj < 0 && firstArr < 0) return null

        // Whichever opener appears first decides whether an object or an array is scanned, so in
        // "see [1] then {...}" the result is "[1]".
        val startIndex = when {
            firstObj < 0 -> firstArr
            firstArr < 0 -> firstObj
            else -> minOf(firstObj, firstArr)
        }
        val openChar = text[startIndex]
        val closeChar = if (openChar == '{') '}' else ']'

        // Only the chosen bracket kind changes depth, and the other kind is ignored while
        // scanning.
        var depth = 0
        var inString = false
        var escaped = false
        for (i in startIndex until text.length) {
            val ch = text[i]
            // Skips the character after a backslash inside a string, so an escaped quote does not
            // end the string.
            if (escaped) {
                escaped = false
                continue
            }
            if (ch == '\\' && inString) {
                escaped = true
                continue
            }
            if (ch == '"') {
                inString = !inString
                continue
            }
            // Brackets inside string literals do not affect depth.
            if (inString) continue
            if (ch == openChar) depth++
            else if (ch == closeChar) {
                depth--
                if (depth == 0) return text.substring(startIndex, i + 1)
            }
        }

        // When depth never returns to zero (for example in truncated output), the text is cut at
        // the last matching close character, or kept to the end if none follows the start.
        val lastClose = text.lastIndexOf(closeChar)
        return if (lastClose > startIndex) text.substring(startIndex, lastClose + 1) else text.substring(startIndex)
    }

    // --- Field extraction helpers (tolerate multiple key aliases, coerce types) ---

    private fun JsonObject.stringAny(vararg keys: String): String {
        // Returns the first alias holding a primitive other than JSON null or the text "null".
        // Objects and arrays are skipped. An empty string is returned as "" and ends the search,
        // so later aliases are not consulted.
        for (key in keys) {
            val element = get(key) as? JsonPrimitive ?: continue
            // JsonNull is itself a JsonPrimitive, so it passes the cast above and needs this
            // separate check.
            if (element is JsonNull) continue
            val content = element.content.trim()
            if (!content.equals("null", ignoreCase = true)) {
                return content
            }
        }
        return ""
    }

    private fun JsonObject.intAny(vararg keys: String): Int? {
        for (key in keys) {
            val element = get(key) as? JsonPrimitive ?: continue
            if (element is JsonNull) continue
            element.intOrNull?.let { return it }
            // A fractional number is truncated toward zero, so 2.9 gives 2.
            element.doubleOrNull?.let { return it.toInt() }
            // Last attempt on the trimmed content, which covers quoted integers padded with
            // spaces.
            element.content.trim().toIntOrNull()?.let { return it }
        }
        return null
    }

    private fun JsonObject.floatAny(vararg keys: String): Float? {
        for (key in keys) {
            val element = get(key) as? JsonPrimitive ?: continue
            if (element is JsonNull) continue
            element.floatOrNull?.let { return it }
            element.content.trim().toFloatOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Reads a numeric field, tolerating currency/formatted strings like "$5,499.99" or "CAD 100".
     */
    private fun JsonObject.doubleAny(vararg keys: String): Double? {
        for (key in keys) {
            val element = get(key) as? JsonPrimitive ?: continue
            if (element is JsonNull) continue
            element.doubleOrNull?.let { return it }
            // Takes the first number found in the content and drops its thousands separators:
            // "$5,499.99" gives 5499.99 and "CAD 100" gives 100.0.
            numericExtractRegex.find(element.content)?.groupValues?.get(1)?.replace(",", "")
                ?.toDoubleOrNull()
                ?.let { return it }
        }
        return null
    }

    private fun JsonObject.dateMillisAny(vararg keys: String): Long? {
        for (key in keys) {
            val element = get(key) as? JsonPrimitive ?: continue
            if (element is JsonNull) continue
            // A non-string number is used only as positive whole epoch millis. Zero, negative and
            // fractional values move on to the next alias.
            if (!element.isString) {
                element.longOrNull?.let { if (it > 0L) return it }
                continue
            }
            val raw = element.content.trim()
            if (raw.isEmpty() || raw.equals("null", ignoreCase = true) || raw.equals("unknown", ignoreCase = true)) continue
            // A four-digit string is a year (YYYY), not epoch millis.
            if (raw.length != 4) raw.toLongOrNull()?.let { if (it > 0L) return it }
            // Anything that is not read as millis is tried as a date string.
            parseIsoDateString(raw)?.let { return it }
        }
        return null
    }

    /** Best-effort parse for YYYY-MM-DD, YYYY-MM, and YYYY date strings → UTC midnight millis. */
    private fun parseIsoDateString(raw: String): Long? {
        // Keeping ten characters drops any time part, so "YYYY-MM-DDThh:mm" is parsed as its date
        // alone.
        val normalized = raw.trim().take(10)
        runCatching {
            return LocalDate.parse(normalized).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        // A year-month string resolves to the first day of that month at UTC midnight.
        if (normalized.length >= 7) runCatching {
            return YearMonth.parse(normalized.take(7)).atDay(1).atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli()
        }
        // A string starting with four digits resolves to January 1 of that year, and a Year.parse
        // failure gives null.
        if (normalized.length >= 4 && normalized.take(4).all { it.isDigit() }) {
            return runCatching {
                Year.parse(normalized.take(4)).atDay(1).atStartOfDay(ZoneOffset.UTC)
                    .toInstant().toEpochMilli()
            }.getOrNull()
        }
        return null
    }

    /**
     * Reads a four-number box, accepting numeric strings. A non-numeric entry shrinks the list
     * below four, so that alias is skipped.
     */
    private fun JsonObject.boundingBoxAny(vararg keys: String): BoundingBox2d? {
        for (key in keys) {
            val element = get(key) ?: continue
            if (element is JsonNull) continue
            val array = element as? JsonArray ?: continue
            if (array.size != 4) continue
            val values = array.mapNotNull { (it as? JsonPrimitive)?.let { prim -> prim.doubleOrNull ?: prim.content.trim().toDoubleOrNull() } }
            if (values.size != 4) continue
            // If fromRawValues returns null, the next alias is tried.
            BoundingBox2d.fromRawValues(values)?.let { return it }
        }
        return null
    }

    private fun JsonObject.timestampSecondsAny(vararg keys: String): Double? {
        for (key in keys) {
            val element = get(key) as? JsonPrimitive ?: continue
            if (element is JsonNull) continue
            // A non-string value must be finite and non-negative to be accepted.
            if (!element.isString) {
                element.doubleOrNull?.let { if (!it.isNaN() && !it.isInfinite() && it >= 0.0) return it }
                continue
            }
            val raw = element.content.trim()
            if (raw.isEmpty() || raw.equals("null", ignoreCase = true) || raw.equals("unknown", ignoreCase = true)) continue
            parseTimestampString(raw)?.let { if (!it.isNaN() && !it.isInfinite() && it >= 0.0) return it }
        }
        return null
    }

    /** Parses "83.5", "83.5 sec", "1:23", or "1:02:03" into seconds. */
    private fun parseTimestampString(raw: String): Double? {
        // Suffixes are matched case-sensitively: "83.5 sec" and "83.5s" both become "83.5".
        val cleaned = raw.trim().removeSuffix("sec").removeSuffix("s").trim()
        cleaned.toDoubleOrNull()?.let { return it }
        if (cleaned.contains(':')) {
            val parts = cleaned.split(':')
            // Accepts only minutes:seconds or hours:minutes:seconds. Four or more parts give null.
            if (parts.size in 2..3) {
                var total = 0.0
                for (part in parts) {
                    val value = part.trim().toDoubleOrNull() ?: return null
                    if (value < 0.0) return null
                    // Horner-style accumulation: "1:02:03" gives ((1×60)+2)×60+3 = 3723 and "1:23"
                    // gives 83.
                    total = total * 60.0 + value
                }
                return total
            }
        }
        return null
    }

    /**
     * Thousands groups must have exactly three digits, so "5,499.99" matches whole but "1,23"
     * matches only "1". There is no sign, so a minus is never captured.
     */
    private val numericExtractRegex = Regex("([0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?|[0-9]+(?:\\.[0-9]+)?)")
}
