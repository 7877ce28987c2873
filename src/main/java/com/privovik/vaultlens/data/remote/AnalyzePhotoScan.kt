/*
 * Sends one photo to the configured AI provider as a downscaled Base64 image with a prompt that
 * expects JSON, then parses detected items from the reply. Any exception is returned inside the
 * Result rather than thrown.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.util.prepareImageBase64
import java.io.File

suspend fun MultiProviderAiClient.analyzePhotoScan(
    imageFile: File,
    settings: AppSettings,
    prompt: String,
    currency: String
): Result<Pair<List<DetectedItemDto>, String>> {
    return runCatching {
        // A missing or zero-length file fails early, before any image work or network call.
        if (!imageFile.exists() || imageFile.length() <= 0L) {
            throw GeminiApiException(
                null,
                false,
                "Photo file missing: ${imageFile.absolutePath}"
            )
        }
        val preparedImage = mediaStorageHelper.prepareImageBase64(
            file = imageFile,
            maxDimension = 1600,
            quality = 85
        )
        val rawText = sendMultimodalPrompt(
            settings = settings,
            prompt = prompt,
            base64Images = listOf(preparedImage),
            expectJson = true
        )
        val items = GeminiJsonParser.parseDetectedItems(
            rawText = rawText,
            defaultCurrency = currency
        )
        // The raw model text is returned alongside the parsed items, so callers keep the reply as
        // received.
        items to rawText
    }
}
