/*
 * Pins two domain rules in plain JUnit. The first is DuplicateDetector.findDuplicate, which
 * matches a new entry by normalised serial, by brand plus model number, or by a fuzzy name. It
 * must reject a placeholder serial, a conflicting brand, an unrelated name and all-blank input.
 * The second is Formatters.computeWarrantyStatus, which sorts an expiry time into NONE, EXPIRED,
 * EXPIRING_SOON or ACTIVE around a 30-day window.
 */
package com.privovik.vaultlens.domain

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.dedup.DuplicateDetector
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.WarrantyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DomainRulesTest {
    private val detector = DuplicateDetector()
    /**
     * tv carries a serial, brand and model so each match path can reach it; stand has only a name
     * and brand.
     */
    private val tv = ItemEntity(id = 1, name = "Samsung 55in TV", brand = "Samsung", modelNumber = "UN55-TU7000", serialNumber = "0A1B2C3D")
    private val stand = ItemEntity(id = 2, name = "TV stand", brand = "IKEA")

    @Test
    fun duplicateFoundBySerialBrandModelOrSimilarName() {
        // Serial compared without punctuation or case, over any name.
        assertEquals(tv, detector.findDuplicate("Anything", "", "", "0a1b-2c3d", listOf(stand, tv)))
        // Brand plus model number, with the model's separators ignored.
        assertEquals(tv, detector.findDuplicate("Television", "samsung", "un55 tu7000", "", listOf(stand, tv)))
        // Fuzzy name match.
        assertEquals(stand, detector.findDuplicate("Tv-Stand", "", "", "", listOf(tv, stand)))
    }

    @Test
    fun placeholdersDifferentBrandsAndUnrelatedNamesAreNoDuplicate() {
        // The placeholder serial is equal on both sides, so a null result shows it is not matched
        // as a real serial.
        val unknownSerial = ItemEntity(id = 3, name = "Drill", serialNumber = "unknown")
        assertNull(detector.findDuplicate("Blender", "", "", "unknown", listOf(unknownSerial)))
        // Same name as stand, but the differing brand blocks the match.
        assertNull(detector.findDuplicate("TV stand", "Sauder", "", "", listOf(stand)))
        assertNull(detector.findDuplicate("Coffee grinder", "", "", "", listOf(tv, stand)))
        // All-blank input must match nothing, even with candidates present.
        assertNull(detector.findDuplicate("", "", "", "", listOf(tv)))
    }

    @Test
    fun warrantyStatusBoundaries() {
        val now = 1_700_000_000_000L
        // Milliseconds in a day, so 30 * day is 2_592_000_000 ms.
        val day = 86_400_000L
        assertEquals(WarrantyStatus.NONE, Formatters.computeWarrantyStatus(null, now))
        // Zero is treated like no expiry at all.
        assertEquals(WarrantyStatus.NONE, Formatters.computeWarrantyStatus(0L, now))
        assertEquals(WarrantyStatus.EXPIRED, Formatters.computeWarrantyStatus(now - 1, now))
        // An expiry equal to now is still expiring soon, while one millisecond earlier is expired.
        // The window runs through now + 2_592_000_000 inclusive, and one millisecond past it is
        // ACTIVE.
        assertEquals(WarrantyStatus.EXPIRING_SOON, Formatters.computeWarrantyStatus(now, now))
        assertEquals(WarrantyStatus.EXPIRING_SOON, Formatters.computeWarrantyStatus(now + 30 * day, now))
        assertEquals(WarrantyStatus.ACTIVE, Formatters.computeWarrantyStatus(now + 30 * day + 1, now))
    }
}
