package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.domain.model.ItemCondition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing and error rules the AI jobs rest on. */
class GeminiRulesTest {
    @Test
    fun detectedItemsAreReadFromFencedProseWithAliases() {
        val raw = """
            Here is what I found:
            ```json
            {"detected_items":[
              {"itemName":"Desk","qty":0,"condition":"like new","replacement_cost":"1,299.50","box_2d":[0.1,0.2,0.5,0.9],"timestamp":"1:23","purchase_date":"2021"},
              {"brand":"Sony","model":"WH-1000","confidence":7},
              {"serial":"only-a-serial"}
            ]}
            ```
            Let me know if you need more.
        """.trimIndent()
        val items = GeminiJsonParser.parseDetectedItems(raw)
        assertEquals(listOf("Desk", "Sony WH-1000"), items.map { it.name })
        val desk = items[0]
        assertEquals(1, desk.quantity)
        assertEquals(ItemCondition.EXCELLENT, desk.condition)
        assertEquals(1299.5, desk.estimatedReplacementCost!!, 0.001)
        assertEquals(BoundingBox2d(100, 200, 500, 900), desk.box2d)
        assertEquals(83.0, desk.timestampSeconds!!, 0.001)
        assertEquals(1609459200000L, desk.purchaseDateMillis) // 2021-01-01 UTC
        assertEquals(1f, items[1].confidenceScore)
        assertTrue(GeminiJsonParser.parseDetectedItems("no json here").isEmpty())
    }

    @Test
    fun serialPlateNeedsOneIdentifyingField() {
        assertNull(GeminiJsonParser.parseSerialPlate("""{"manufactureDate":"2020","aiReasoning":"blurry"}"""))
        val plate = GeminiJsonParser.parseSerialPlate("""{"plate":{"make":"Bosch","serial_number":"FD 9804"}}""")!!
        assertEquals("Bosch", plate.manufacturer)
        assertEquals("FD 9804", plate.serialNumber)
        assertEquals(0.5f, plate.confidenceScore)
    }

    @Test
    fun priceFallsBackToRequestedCurrencyAndGroundingUrl() {
        val price = GeminiJsonParser.parsePriceLookup(
            """{"price":"${'$'}5,499.99","currency":"XYZ","sourceUrl":"see store"}""",
            fallbackCurrency = "eur",
            groundingUrls = listOf("vertex://redirect", "https://store.example/item"),
        )!!
        assertEquals(5499.99, price.estimatedReplacementCost, 0.001)
        assertEquals("EUR", price.currency)
        assertEquals("https://store.example/item", price.sourceUrl)
        assertNull(GeminiJsonParser.parsePriceLookup("""{"estimatedReplacementCost":-3}""", "CAD"))
    }

    @Test
    fun httpErrorsAreClassified() {
        val freeTier = GeminiRepository.formatGeminiHttpError(
            429,
            """{"error":{"message":"Quota exceeded for metric free_tier_requests, limit: 0, model: gemini-4-neon"}}""",
        )
        assertTrue(freeTier.isFreeTierModelBlocked() && !freeTier.isTransient)
        assertTrue(freeTier.message!!.startsWith("Paid API billing required for gemini-4-neon"))
        assertTrue(GeminiRepository.formatGeminiHttpError(429, """{"error":{"message":"Resource exhausted"}}""").isTransient())
        assertTrue(GeminiRepository.formatGeminiHttpError(503, null).isRetryable)
        val rejected = GeminiRepository.formatGeminiHttpError(403, """{"error":{"message":"API key expired"}}""")
        assertFalse(rejected.isRetryable)
        assertEquals("Gemini API key rejected (HTTP 403): API key expired. Tap to open AI Settings.", rejected.message)
        assertEquals("API key expired", rejected.technicalDetail)
    }
}
