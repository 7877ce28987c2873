/*
 * Keeps fixed lists of Gemini model entries for each GeminiTier, plus lookups by model id.
 * modelsForTier picks a list for a tier. isKnownPaidOnlyModel and findMetadata first normalise the
 * id by trimming it, removing a "models/" prefix and lowercasing it, then compare it.
 * PREFERRED_ORDER is a separate ranking of ids and includes ids that are in neither list.
 */
package com.privovik.vaultlens.domain.model

import java.util.Locale

/**
 * Curated model lists per Gemini tier.
 */
object GeminiModelCatalog {
    /**
     * Holds only entries whose requiresPaidTier is false; gemini-4-hydrogen is also in
     * PAID_TIER_MODELS, with a different badge and description.
     */
    val FREE_TIER_MODELS: List<AvailableAiModel> = listOf(
        AvailableAiModel(
            id = "gemini-4-hydrogen",
            displayName = "Gemini 4 Hydrogen",
            tierBadge = "Latest",
            description = "Fast Gemini 4 multimodal (Free & Paid)",
            requiresPaidTier = false,
        ),
        AvailableAiModel(
            id = "gemini-3.8-flash",
            displayName = "Gemini 3.8 Flash",
            tierBadge = "Stable",
            description = "Proven multimodal Flash (Free & Paid)",
            requiresPaidTier = false,
        ),
        AvailableAiModel(
            id = "gemini-3.5-flash-lite",
            displayName = "Gemini 3.5 Flash-Lite",
            tierBadge = "Fastest",
            description = "Ultra-fast high-volume scanning (Free & Paid)",
            requiresPaidTier = false,
        ),
    )

    /**
     * Holds one entry with requiresPaidTier false and three with it true.
     */
    val PAID_TIER_MODELS: List<AvailableAiModel> = listOf(
        AvailableAiModel(
            id = "gemini-4-hydrogen",
            displayName = "Gemini 4 Hydrogen",
            tierBadge = "Fast",
            description = "Best speed & value for room walkthroughs",
            requiresPaidTier = false,
        ),
        AvailableAiModel(
            id = "gemini-4-neon",
            displayName = "Gemini 4 Neon",
            tierBadge = "Frontier",
            description = "Higher accuracy for complex rooms · Paid API",
            requiresPaidTier = true,
        ),
        AvailableAiModel(
            id = "gemini-4-argon",
            displayName = "Gemini 4 Argon",
            tierBadge = "Reasoning",
            description = "Efficient frontier reasoning · Paid API",
            requiresPaidTier = true,
        ),
        AvailableAiModel(
            id = "gemini-4-carbon",
            displayName = "Gemini 4 Carbon",
            tierBadge = "Max",
            description = "Strongest Gemini 4 reasoning · Paid API",
            requiresPaidTier = true,
        ),
    )

    /** Preferred model order. */
    val PREFERRED_ORDER: List<String> = listOf(
        "gemini-4-hydrogen",
        "gemini-4-neon",
        "gemini-4-argon",
        "gemini-4-carbon",
        "gemini-3.8-flash",
        "gemini-3.6-flash",
        "gemini-3.5-flash-lite",
        "gemini-2.5-flash",
    )

    /**
     * The when covers every enum value with no else branch, so adding a tier fails to compile here
     * until it is mapped.
     */
    fun modelsForTier(tier: GeminiTier): List<AvailableAiModel> = when (tier) {
        GeminiTier.FREE -> FREE_TIER_MODELS
        GeminiTier.PAID -> PAID_TIER_MODELS
    }

    fun isKnownPaidOnlyModel(modelId: String): Boolean {
        // " models/Gemini-4-Neon" becomes "gemini-4-neon" and counts as paid-only; any id
        // containing "-pro" also counts, and a blank id is false.
        val normalized = modelId.trim().removePrefix("models/").lowercase(Locale.US)
        if (normalized.isEmpty()) return false
        return normalized == "gemini-4-neon" ||
            normalized == "gemini-4-argon" ||
            normalized == "gemini-4-carbon" ||
            normalized.contains("-pro")
    }

    fun findMetadata(modelId: String): AvailableAiModel? {
        val normalized = modelId.trim().removePrefix("models/").lowercase(Locale.US)
        // The free list comes first, so for an id in both lists the free-tier entry is returned;
        // an unknown id gives null.
        return (FREE_TIER_MODELS + PAID_TIER_MODELS).firstOrNull { it.id == normalized }
    }
}
