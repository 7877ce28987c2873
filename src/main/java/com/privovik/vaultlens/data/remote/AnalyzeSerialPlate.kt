/*
 * Reads a serial or model plate photo along the same path as a photo scan. It encodes at quality
 * 90 and parses a single SerialPlateResult instead of an item list.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.util.prepareImageBase64
import java.io.File

suspend fun MultiProviderAiClient.analyzeSerialPlate(
    plateFile: File,
    settings: AppSettings,
    prompt: String
): Result<Pair<SerialPlateResult, String>> = runCatching {
    if (!plateFile.exists() || plateFile.length() <= 0L) {
        throw GeminiApiException(
            null,
            false,
            "Serial plate image missing: ${plateFile.absolutePath}"
        )
    }

    val preparedImage = mediaStorageHelper.prepareImageBase64(
        file = plateFile,
        maxDimension = 1600,
        quality = 90
    )

    val rawText = sendMultimodalPrompt(
        settings = settings,
        prompt = prompt,
        base64Images = listOf(preparedImage),
        expectJson = true
    )

    // A null parse becomes an exception naming the provider, so the Result fails rather than
    // carrying an empty plate.
    val parsed = GeminiJsonParser.parseSerialPlate(rawText)
        ?: throw GeminiApiException(
            null,
            false,
            "Unable to extract serial/model plate fields from ${settings.aiProvider.displayName} response"
        )

    parsed to rawText
}
