package com.privovik.vaultlens.data.remote

/*
 * SerialPlateResult.kt
 * ────────────────────
 * Typed result from a serial number plate analysis.
 */

data class SerialPlateResult(

    /** Brand name of the manufacturer stamped or printed on the plate, if legible. */
    val manufacturer: String,

    /**
     * Model number as it appears on the plate, e.g. "A2141" or "MT201LL/A".
     */
    val modelNumber: String,

    /**
     * Manufacturer's serial number as printed on the plate.
     */
    val serialNumber: String,

    /**
     * Manufacture date read from the plate, as a string.
     */
    val manufactureDate: String,

    /**
     * Guess at what type of hardware this plate is attached to
     * (e.g. "Power Supply", "Mainboard", "Laptop Chassis Label").
     */
    val itemTypeGuess: String,

    /**
     * Confidence score for the values read from the plate.
     */
    val confidenceScore: Float,

    /**
     * Brief explanation of how the AI read the values, e.g.
     * "Serial read from linear barcode. Model from adjacent text label."
     */
    val aiReasoning: String,


)
