package com.privovik.vaultlens.ui.settings

/**
 * success has no default, so every badge must state pass or fail explicitly.
 */
data class ConnectionBadgeState(
    val success: Boolean,
    val message: String,
    /** True when the failure is because a free-tier model is blocked. */
    val isFreeTierModelBlocked: Boolean = false,
    /**
     * Raw technical detail, kept apart from the human-readable [message].
     * Null when there's nothing technical worth showing.
     */
    val technicalDetail: String? = null,
)
