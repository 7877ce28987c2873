/*
 * Turns a walkthrough video into item detections by sampling up to eight timestamped keyframes
 * and, for OpenAI only, adding an audio transcript. The frames go to the configured provider with
 * an annotated prompt. Progress is reported at fixed steps of 15, 45, 75 and 100. Other exceptions
 * are wrapped in the Result, but cancellation is rethrown.
 */
package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.util.extractVideoKeyframesWithTimestampsBase64
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException

suspend fun MultiProviderAiClient.analyzeVideoWalkthrough(
    videoFile: File,
    onUploadProgress: (Int) -> Unit,
    settings: AppSettings,
    currency: String,
    basePrompt: String
): Result<Pair<List<DetectedItemDto>, String>> {
    return runCatching {
        if (!videoFile.exists() || videoFile.length() <= 0L) {
            throw GeminiApiException(
                null,
                false,
                "Video file missing: ${videoFile.absolutePath}"
            )
        }

        onUploadProgress(15)
        val keyframes = mediaStorageHelper.extractVideoKeyframesWithTimestampsBase64(
            file = videoFile,
            maxFrames = 8,
            maxDimension = 1024,
            quality = 78
        )
        // With no frames there is nothing to send, so the clip fails here instead of prompting
        // without images.
        if (keyframes.isEmpty()) {
            throw GeminiApiException(
                null,
                false,
                "Could not extract video frames from walkthrough clip"
            )
        }
        // Each pair holds a timestamp and a Base64 frame; first values 0 and 2.5 give "Frame 1 =
        // 0.0s, Frame 2 = 2.5s".
        val frameTimestampsSummary = keyframes.mapIndexed { index, pair ->
            String.format(Locale.US, "Frame %d = %.1fs", index + 1, pair.first.toDouble())
        }.joinToString(", ")
        val frames = keyframes.map { it.second }

        onUploadProgress(45)
        // Other providers get an empty string, which skips the transcript block in the prompt.
        val transcript = if (settings.aiProvider == AiProvider.OPENAI) {
            transcribeAudioOpenAiBestEffort(settings, videoFile)
        } else {
            ""
        }

        onUploadProgress(75)
        val framePrompt = buildString {
            append(basePrompt)
            append("\n\nNOTE: These ")
            append(frames.size)
            append(" sequential keyframes were sampled chronologically from a walkthrough video (")
            append(frameTimestampsSummary)
            append("). Use those timestamps for timestampSeconds.")
            if (transcript.isNotBlank()) {
                append("\nSpoken audio transcription from the video:\n\"")
                append(transcript)
                append("\"")
            } else if (settings.aiProvider != AiProvider.GEMINI) {
                append("\nAudio track is unavailable for this provider; rely carefully on the sequential visual frames.")
            }
        }

        val rawText = sendMultimodalPrompt(
            settings = settings,
            prompt = framePrompt,
            base64Images = frames,
            expectJson = true
        )

        // 100 is reported before parsing, so progress completes even if parsing then fails.
        onUploadProgress(100)
        val items = GeminiJsonParser.parseDetectedItems(rawText, currency)
        items to rawText
    }.onFailure { if (it is CancellationException) throw it }
}
