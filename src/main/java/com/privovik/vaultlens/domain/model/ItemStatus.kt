/*
 * Lists the review states an item can be in, each with a display label.
 */
package com.privovik.vaultlens.domain.model

enum class ItemStatus(val displayName: String) {
    PENDING_REVIEW("Pending Review"),
    APPROVED("Approved"),
    ARCHIVED("Archived"),
}
