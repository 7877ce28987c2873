/*
 * Holds the app's settings as one immutable value with a default for every field, covering AI
 * provider credentials and models, display, backup and remote sync options. Each provider's key
 * and model sit in separate fields. apiKeyFor and modelNameFor pick among them by provider, and
 * the active properties apply those to the selected aiProvider. isAiConfigured and
 * missingAiConfigMessage both branch on LOCAL_OLLAMA versus the rest, so changes to one should be
 * matched in the other. Derived properties are recomputed on every read rather than stored.
 */
package com.privovik.vaultlens.data.security

import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.GeminiTier
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.domain.model.ThemeMode

data class AppSettings(
    val aiProvider: AiProvider = AiProvider.GEMINI,
    val geminiTier: GeminiTier = GeminiTier.FREE,
    val geminiApiKey: String = "",
    val modelName: String = DEFAULT_MODEL_NAME,
    val openaiApiKey: String = "",
    val openaiModelName: String = AiProvider.OPENAI.defaultModel,
    val anthropicApiKey: String = "",
    val anthropicModelName: String = AiProvider.ANTHROPIC.defaultModel,
    val openRouterApiKey: String = "",
    val openRouterModelName: String = AiProvider.OPENROUTER.defaultModel,
    val localBaseUrl: String = AiProvider.LOCAL_OLLAMA.defaultBaseUrl,
    val localApiKey: String = "",
    val localModelName: String = AiProvider.LOCAL_OLLAMA.defaultModel,
    val defaultCurrency: String = "CAD",
    val highValueThreshold: Double = DEFAULT_HIGH_VALUE_THRESHOLD,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val autoCropObjects: Boolean = true,
    val safBackupTreeUri: String? = null,
    val backupFrequency: BackupFrequency = BackupFrequency.OFF,
    val backupPassphrase: String = "",
    val remoteSyncType: RemoteSyncType = RemoteSyncType.NONE,
    val remoteEndpointUrl: String = "",
    val remoteBucketOrPath: String = "",
    val remoteRegion: String = DEFAULT_REMOTE_REGION,
    val remoteAccessKeyOrUser: String = "",
    val remoteSecretKeyOrPass: String = "",
    val lastBackupAt: Long? = null,
    val lastBackupStatus: String = "",
) {
    /**
     * The when has no else branch, so adding an AiProvider value stops compilation until a key
     * field is mapped here.
     */
    fun apiKeyFor(provider: AiProvider): String = when (provider) {
        AiProvider.GEMINI -> geminiApiKey
        AiProvider.OPENAI -> openaiApiKey
        AiProvider.ANTHROPIC -> anthropicApiKey
        AiProvider.OPENROUTER -> openRouterApiKey
        AiProvider.LOCAL_OLLAMA -> localApiKey
    }

    /**
     * A blank stored name falls back to the provider's default, so a value of only spaces yields
     * the default model rather than an empty string.
     */
    fun modelNameFor(provider: AiProvider): String = when (provider) {
        AiProvider.GEMINI -> modelName.ifBlank { AiProvider.GEMINI.defaultModel }
        AiProvider.OPENAI -> openaiModelName.ifBlank { AiProvider.OPENAI.defaultModel }
        AiProvider.ANTHROPIC -> anthropicModelName.ifBlank { AiProvider.ANTHROPIC.defaultModel }
        AiProvider.OPENROUTER -> openRouterModelName.ifBlank { AiProvider.OPENROUTER.defaultModel }
        AiProvider.LOCAL_OLLAMA -> localModelName.ifBlank { AiProvider.LOCAL_OLLAMA.defaultModel }
    }

    val activeApiKey: String get() = apiKeyFor(aiProvider)
    val activeModelName: String get() = modelNameFor(aiProvider)

    /**
     * The local server needs no key, only a non-blank base URL and model after trimming. This
     * reads localModelName directly, so a blank local model counts as unconfigured even though
     * modelNameFor would supply a default.
     */
    val isAiConfigured: Boolean
        get() = if (aiProvider == AiProvider.LOCAL_OLLAMA) {
            localBaseUrl.trim().isNotEmpty() && localModelName.trim().isNotEmpty()
        } else {
            activeApiKey.trim().isNotEmpty()
        }

    /** Function form used by callers; JvmName avoids a clash with the property getter. */
    @JvmName("aiConfigured")
    fun isAiConfigured(): Boolean = isAiConfigured

    /**
     * Non-local providers get their display name inserted into the message.
     */
    val missingAiConfigMessage: String
        get() = if (aiProvider == AiProvider.LOCAL_OLLAMA) {
            "Local AI server URL is not configured. Tap to open AI Settings."
        } else {
            "${aiProvider.displayName} API key is not configured. Tap to open AI Settings."
        }

    /**
     * Milliseconds to wait between price refreshes. GEMINI takes the value from its tier, the
     * three hosted providers use 500, and the local server uses 200.
     */
    val activePriceRefreshDelayMs: Long
        get() = when (aiProvider) {
            AiProvider.GEMINI -> geminiTier.priceRefreshDelayMs
            AiProvider.OPENAI,
            AiProvider.ANTHROPIC,
            AiProvider.OPENROUTER,
            -> 500L
            AiProvider.LOCAL_OLLAMA -> 200L
        }

    /**
     * These defaults feed the constructor parameters, and DEFAULT_MODEL_NAME is only read back
     * through modelName for GEMINI.
     */
    companion object {
        const val DEFAULT_MODEL_NAME = "gemini-4-hydrogen"
        const val DEFAULT_HIGH_VALUE_THRESHOLD = 1000.0
        const val DEFAULT_REMOTE_REGION = "us-east-1"
    }
}
