/*
 * Chooses which existing item, if any, a new item's name, brand, model and serial most likely
 * duplicate. findDuplicate runs its checks in a fixed order and returns the first hit, so a serial
 * match wins over a brand-plus-model match, and that wins over any fuzzy score. All text passes
 * through normalize first, so case and punctuation never affect a comparison. Fuzzy scores come
 * from combinedSimilarity and must reach SIMILARITY_THRESHOLD to count.
 */
package com.privovik.vaultlens.domain.dedup

import com.privovik.vaultlens.data.local.ItemEntity
import java.util.Locale

/**
 * Detects duplicate items among the existing items in scope.
 *
 * The detector has two layers:
 * 1. Exact checks on normalized serial number and normalized brand + model number.
 * 2. Fuzzy matching on normalized product/item name plus optional brand/model tokens.
 */
class DuplicateDetector {

    fun findDuplicate(
        candidateName: String,
        candidateBrand: String,
        candidateModel: String,
        candidateSerial: String,
        existingItemsInScope: List<ItemEntity>
    ): ItemEntity? {
        if (existingItemsInScope.isEmpty()) return null

        val candSerialCompact = normalizeCompact(candidateSerial)
        // Serials shorter than two characters or equal to a placeholder word are skipped, on both
        // the candidate and existing items, so a blank or 'unknown' serial never matches another
        // blank or 'unknown' one.
        if (candSerialCompact.isMeaningfulIdentifier()) {
            existingItemsInScope.firstOrNull { item ->
                val itemSerial = normalizeCompact(item.serialNumber)
                itemSerial.isMeaningfulIdentifier() && itemSerial == candSerialCompact
            }?.let { return it }
        }

        val candBrandNorm = normalize(candidateBrand)
        val candModelCompact = normalizeCompact(candidateModel)
        // Both brand and model must be meaningful. Brand keeps its spaces while model is
        // compacted, so 'WH-1000XM4' and 'wh 1000 xm4' both become 'wh1000xm4' and match.
        if (candBrandNorm.isMeaningfulIdentifier() && candModelCompact.isMeaningfulIdentifier()) {
            existingItemsInScope.firstOrNull { item ->
                val itemBrand = normalize(item.brand)
                val itemModel = normalizeCompact(item.modelNumber)
                itemBrand.isMeaningfulIdentifier() &&
                    itemModel.isMeaningfulIdentifier() &&
                    itemBrand == candBrandNorm &&
                    itemModel == candModelCompact
            }?.let { return it }
        }

        val candNameNorm = normalize(candidateName)
        val candModelNorm = normalize(candidateModel)
        // With neither a name nor a brand, fuzzy matching has nothing to anchor on, so only the
        // exact checks above apply.
        if (candNameNorm.isBlank() && candBrandNorm.isBlank()) return null

        val candComposite = buildCompositeDescriptor(
            brand = candBrandNorm,
            name = candNameNorm,
            model = candModelNorm
        )
        val candNameTokens = tokenize(candNameNorm)
        val candCompositeTokens = tokenize(candComposite)

        var best: ItemEntity? = null
        var bestScore = 0.0

        for (item in existingItemsInScope) {
            val itemBrandNorm = normalize(item.brand)
            // Two different meaningful brands rule an item out before scoring. A missing or
            // placeholder brand on either side does not.
            if (candBrandNorm.isMeaningfulIdentifier() &&
                itemBrandNorm.isMeaningfulIdentifier() &&
                candBrandNorm != itemBrandNorm
            ) {
                continue
            }

            val itemNameNorm = normalize(item.name)
            if (itemNameNorm.isBlank()) continue

            val nameScore = combinedSimilarity(
                a = candNameNorm,
                aTokens = candNameTokens,
                b = itemNameNorm,
                bTokens = tokenize(itemNameNorm)
            )

            val itemComposite = buildCompositeDescriptor(
                brand = itemBrandNorm,
                name = itemNameNorm,
                model = normalize(item.modelNumber)
            )
            val compositeScore = combinedSimilarity(
                a = candComposite,
                aTokens = candCompositeTokens,
                b = itemComposite,
                bTokens = tokenize(itemComposite)
            )

            // Taking the larger score lets either the bare name or the brand-name-model string
            // carry a match.
            val score = maxOf(nameScore, compositeScore)
            // The strict > keeps the earliest item when scores tie.
            if (score >= SIMILARITY_THRESHOLD && score > bestScore) {
                bestScore = score
                best = item
            }
        }
        return best
    }

    companion object {
        /**
         * Example: tokenScore 0.5 and charScore 0.8 give 0.55*0.5 + 0.45*0.8 = 0.635, which is
         * below this threshold, so there is no match.
         */
        const val SIMILARITY_THRESHOLD = 0.72

        private val NON_ALNUM_REGEX = Regex("[^a-z0-9]+")
        private val MULTI_SPACE_REGEX = Regex("\\s+")

        private val PLACEHOLDER_IDENTIFIERS = setOf(
            "na",
            "n/a",
            "none",
            "unknown",
            "null",
            "unreadable",
            "missing",
            "tbd"
        )
    }

    /**
     * Example: 'Sony-WH 1000/XM4!' becomes 'sony wh 1000 xm4'. After lowercasing, any character
     * outside a-z and 0-9, accented letters included, turns into a separator.
     */
    internal fun normalize(raw: String): String {
        if (raw.isBlank()) return ""
        return raw
            .lowercase(Locale.US)
            .replace(NON_ALNUM_REGEX, " ")
            .replace(MULTI_SPACE_REGEX, " ")
            .trim()
    }

    internal fun normalizeCompact(raw: String): String {
        return normalize(raw).replace(" ", "")
    }

    /**
     * Returns a set, so a repeated word counts only once in the Jaccard score.
     */
    internal fun tokenize(normalized: String): Set<String> {
        if (normalized.isBlank()) return emptySet()
        return normalized.split(' ').filter { it.isNotEmpty() }.toSet()
    }

    // Weighted blend of token overlap and character-level similarity.
    private fun combinedSimilarity(
        a: String,
        aTokens: Set<String>,
        b: String,
        bTokens: Set<String>
    ): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val tokenScore = tokenJaccard(aTokens, bTokens)
        val charScore = levenshteinSimilarity(a, b)
        return 0.55 * tokenScore + 0.45 * charScore
    }

    private fun buildCompositeDescriptor(
        brand: String,
        name: String,
        model: String
    ): String {
        val parts = ArrayList<String>(3)
        // name.contains is a substring test, so brand 'sony' is left out of 'sony bravia tv'
        // rather than repeated, which would shift both the token and character scores.
        if (brand.isNotEmpty() && !name.contains(brand)) parts.add(brand)
        if (name.isNotEmpty()) parts.add(name)
        if (model.isNotEmpty() && !name.contains(model)) parts.add(model)
        return parts.joinToString(" ").trim()
    }

    private fun String.isMeaningfulIdentifier(): Boolean {
        return length >= 2 && this !in PLACEHOLDER_IDENTIFIERS
    }

    internal fun tokenJaccard(a: Set<String>, b: Set<String>): Double {
        // Two empty sets count as identical. Example: {sony, tv} and {sony, tv, 55} share 2 of 3
        // distinct tokens, giving 0.667.
        if (a.isEmpty() && b.isEmpty()) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val intersection = a.count { it in b }
        val union = a.size + b.size - intersection
        return if (union == 0) 0.0 else intersection.toDouble() / union.toDouble()
    }

    internal fun levenshteinSimilarity(a: String, b: String): Double {
        if (a == b) return 1.0
        val maxLen = maxOf(a.length, b.length)
        if (maxLen == 0) return 1.0
        val dist = levenshteinDistance(a, b)
        // Example: 'kitten' vs 'sitting' has distance 3 over a maximum length of 7, giving about
        // 0.571.
        return (1.0 - dist.toDouble() / maxLen.toDouble()).coerceIn(0.0, 1.0)
    }

    private fun levenshteinDistance(a: String, b: String): Int {
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        // Keeps only two rows of the edit table. prev starts as the distances from the empty
        // prefix of a to each prefix of b.
        var prev = IntArray(b.length + 1) { it }
        var curr = IntArray(b.length + 1)
        for (i in 1..a.length) {
            curr[0] = i
            val ca = a[i - 1]
            for (j in 1..b.length) {
                val cost = if (ca == b[j - 1]) 0 else 1
                curr[j] = minOf(
                    curr[j - 1] + 1,
                    prev[j] + 1,
                    prev[j - 1] + cost
                )
            }
            // Swapping the rows reuses the arrays, so after the last pass the finished row is in
            // prev, not curr.
            val tmp = prev
            prev = curr
            curr = tmp
        }
        return prev[b.length]
    }
}
