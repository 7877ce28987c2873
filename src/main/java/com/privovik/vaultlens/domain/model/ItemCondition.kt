package com.privovik.vaultlens.domain.model

enum class ItemCondition(val displayName: String) {
    NEW("New"),
    EXCELLENT("Excellent"),
    GOOD("Good"),
    FAIR("Fair"),
    POOR("Poor"),
}
