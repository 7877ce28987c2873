package com.privovik.vaultlens.domain.model

data class AvailableAiModel(
    val id: String,
    val displayName: String,
    val tierBadge: String = "",
    val description: String = "",
    val requiresPaidTier: Boolean = false,
)
