package com.privovik.vaultlens.data.remote

/**
 * `box_2d` = [ymin, xmin, ymax, xmax] normalized to 0–1000.
 *
 * Input given as 0–1 fractions of width/height is scaled to 0–1000.
 */
data class BoundingBox2d(
    val ymin: Int,
    val xmin: Int,
    val ymax: Int,
    val xmax: Int,
) {
    val widthNorm: Int get() = (xmax - xmin).coerceAtLeast(0)
    val heightNorm: Int get() = (ymax - ymin).coerceAtLeast(0)

    /**
     * True when the bbox covers almost the full frame: ≥94% of the frame on both axes.
     */
    val isNearlyFullFrame: Boolean
        get() = widthNorm >= 940 && heightNorm >= 940

    companion object {

        /**
         * Parses bbox elements, which may be integers in [0, 1000] or fractions in [0, 1]
         * (same ordering: ymin, xmin, ymax, xmax).
         */
        fun fromRawValues(raw: List<Double>): BoundingBox2d? {
            if (raw.size != 4) return null
            if (raw.any { it.isNaN() || it.isInfinite() }) return null
            val m = raw.maxOrNull() ?: return null
            val minV = raw.minOrNull() ?: return null
            val factor = when {
                // Values count as fractions only if all lie in [0, 1] and one exceeds 0. For
                // example, [0.1, 0.2, 0.5, 0.6] becomes [100, 200, 500, 600].
                minV >= 0.0 && m <= 1.0 && m > 0.0 -> 1000.0
                else -> 1.0
            }
            val y1 = (raw[0] * factor).toInt().coerceIn(0, 1000)
            val x1 = (raw[1] * factor).toInt().coerceIn(0, 1000)
            val y2 = (raw[2] * factor).toInt().coerceIn(0, 1000)
            val x2 = (raw[3] * factor).toInt().coerceIn(0, 1000)
            // Swapped corners are reordered instead of being rejected.
            val ymin = minOf(y1, y2)
            val ymax = maxOf(y1, y2)
            val xmin = minOf(x1, x2)
            val xmax = maxOf(x1, x2)
            // Rejects boxes narrower than 25 units (2.5% of the frame) on either axis.
            if (ymax - ymin < 25 || xmax - xmin < 25) return null
            return BoundingBox2d(ymin = ymin, xmin = xmin, ymax = ymax, xmax = xmax)
        }
    }
}
