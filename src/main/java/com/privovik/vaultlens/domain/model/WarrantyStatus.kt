package com.privovik.vaultlens.domain.model

/**
 * Warranty status as displayed to the user.
 */
enum class WarrantyStatus(val displayName: String) {
    /**
     * NONE means no warranty at all, which is distinct from EXPIRED.
     */
    NONE("No Warranty"),
    ACTIVE("Active"),
    EXPIRING_SOON("Expiring Soon"),
    EXPIRED("Expired")
}
