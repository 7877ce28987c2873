package com.privovik.vaultlens.domain.model

/**
 * Type of a location node.
 */
enum class LocationType(val displayName: String) {
    /**
     * The types are listed from broadest to narrowest.
     */
    PROPERTY("Property"),
    ROOM("Room"),
    CONTAINER("Container")
}
