package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AvailableAiModel
import com.privovik.vaultlens.util.MediaStorageHelper
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class GeminiRepository(
    private val securePreferences: SecurePreferences,
    private val mediaStorageHelper: MediaStorageHelper,
) {

    /**
     * Unknown response fields are ignored. Missing fields decode as null. Nulls or unknown enum
     * values fall back to the property default where one exists.
     */
    private val wireJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }
    /**
     * This one client is shared with MultiProviderAiClient, so these timeouts apply to every
     * provider. Read and write allow 180 s so slow generate calls are not cut off.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
    private val apiService = Retrofit.Builder()
        .baseUrl("https://generativelanguage.googleapis.com/")
        .client(okHttpClient)
        .addConverterFactory(
            wireJson.asConverterFactory("application/json; charset=UTF-8".toMediaType()),
        )
        .build()
        .create(GeminiApiService::class.java)
    private val multiProviderAiClient = MultiProviderAiClient(okHttpClient, mediaStorageHelper)

    suspend fun fetchAvailableModels(): Result<List<AvailableAiModel>> = withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        when (settings.aiProvider) {
            AiProvider.GEMINI -> runCatching {
                val (apiKey, _) = requireCredentials()
                // Transport failures become a GeminiApiException; cancellation passes through unchanged.
                val response = try {
                    apiService.listModels(apiKey = apiKey)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IOException) {
                    throw GeminiApiException(null, true, "Network error calling Gemini: ${e.message}", e)
                }
                if (!response.isSuccessful) {
                    // A non-2xx status is thrown here and so ends up as a Result.failure from
                    // runCatching.
                    throw buildHttpException(
                        response.code(),
                        response.errorBody()?.string(),
                    )
                }
                // A missing body reaches the parser as an empty string, not null.
                val body = response.body()?.toString().orEmpty()
                ModelListParsers.parseGeminiModelsJson(body, settings.geminiTier)
            }
            else -> multiProviderAiClient.fetchAvailableModels(settings)
        }
    }

    suspend fun testConnection(): Result<ConnectionTestResult> = withContext(Dispatchers.IO) {
        val settings = securePreferences.currentSettings
        when (settings.aiProvider) {
            AiProvider.GEMINI -> runCatching {
                val (apiKey, model) = requireCredentials()
                val startedAtNs = System.nanoTime()
                val response = executeGenerateContent(
                    model = model,
                    apiKey = apiKey,
                    request = GeminiGenerateContentRequest(
                        contents = listOf(
                            GeminiContent(
                                role = "user",
                                parts = listOf(GeminiPart(text = "Reply with the single word OK.")),
                            ),
                        ),
                        generationConfig = GeminiGenerationConfig(temperature = 0.0),
                    ),
                )
                // A blank reply still counts as success, and only its first 80 characters are
                // shown.
                val extractedText = extractCandidateText(response).ifBlank { "Connected" }
                // Sub-millisecond calls are reported as 1 ms, e.g. 400_000 ns / 1_000_000 = 0,
                // raised to 1.
                val latencyMs = ((System.nanoTime() - startedAtNs) / 1_000_000L).coerceAtLeast(1L)
                ConnectionTestResult(
                    latencyMs = latencyMs,
                    modelName = model,
                    rawResponseText = "Connected to Gemini (${settings.geminiTier.displayName}) / $model (${latencyMs}ms): ${extractedText.take(80)}",
                )
            }
            else -> multiProviderAiClient.testConnection(settings)
        }
    }

}
