/*
 * Keeps the app's settings in SharedPreferences and mirrors them as one immutable AppSettings
 * value published through a StateFlow. Storage is chosen once at construction: encrypted
 * preferences are tried first and, after one retry following deletion of the encrypted file, plain
 * private preferences are used instead, with isEncryptedStorageActive recording which one won. At
 * startup every key is read once into AppSettings, with defaults and range checks for missing or
 * bad values. Each setter then goes through update, which writes the key and swaps in a copied
 * AppSettings under one lock, so the flow and the stored values change together.
 */
package com.privovik.vaultlens.data.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.GeminiTier
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.domain.model.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SecurePreferences private constructor(
    private val prefs: SharedPreferences,
    val isEncryptedStorageActive: Boolean
) {
    /**
     * Runs createStorage first, then hands its result to the private constructor; the settings are
     * read from whichever storage was picked.
     */
    constructor(context: Context) : this(createStorage(context))

    private constructor(storage: StorageResult) : this(
        prefs = storage.prefs,
        isEncryptedStorageActive = storage.encrypted
    )

    /**
     * Guards every edit-and-publish sequence in update and clearAll; it is declared before
     * _settings so it already exists when initialization finishes.
     */
    private val lock = Any()
    /**
     * The initializer runs after prefs is assigned by the primary constructor, so the first flow
     * value is what is on disk at construction.
     */
    private val _settings = MutableStateFlow(readSettingsFromPrefs())

    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    val currentSettings: AppSettings
        get() = _settings.value

    /** Callers use both forms; JvmName keeps them apart from the property getters on the JVM. */
    @JvmName("currentSettingsSnapshot")
    fun getCurrentSettings(): AppSettings = currentSettings

    /**
     * Returns the same flag as the constructor property; the JvmName stops it clashing with that
     * property's generated getter.
     */
    @JvmName("encryptedStorageActive")
    fun isEncryptedStorageActive(): Boolean = isEncryptedStorageActive

    fun setAiProvider(value: AiProvider) = update { editor, current ->
        editor.putString(KEY_AI_PROVIDER, value.name)
        current.copy(aiProvider = value)
    }

    fun setGeminiTier(value: GeminiTier) = update { editor, current ->
        editor.putString(KEY_GEMINI_TIER, value.name)
        current.copy(geminiTier = value)
    }

    /**
     * Writes the same key and field as setProviderApiKey with GEMINI.
     */
    fun setGeminiApiKey(value: String) = update { editor, current ->
        val cleaned = value.trim()
        editor.putString(KEY_GEMINI_API_KEY, cleaned)
        current.copy(geminiApiKey = cleaned)
    }

    fun setModelName(value: String) = update { editor, current ->
        val cleaned = value.trim().ifEmpty { "gemini-4-hydrogen" }
        editor.putString(KEY_MODEL_NAME, cleaned)
        current.copy(modelName = cleaned)
    }

    fun setProviderApiKey(provider: AiProvider, value: String) = update { editor, current ->
        val cleaned = value.trim()
        // Each provider has its own key and field; the when is exhaustive over AiProvider, so
        // adding a constant forces a new branch here.
        when (provider) {
            AiProvider.GEMINI -> {
                editor.putString(KEY_GEMINI_API_KEY, cleaned)
                current.copy(geminiApiKey = cleaned)
            }
            AiProvider.OPENAI -> {
                editor.putString(KEY_OPENAI_API_KEY, cleaned)
                current.copy(openaiApiKey = cleaned)
            }
            AiProvider.ANTHROPIC -> {
                editor.putString(KEY_ANTHROPIC_API_KEY, cleaned)
                current.copy(anthropicApiKey = cleaned)
            }
            AiProvider.OPENROUTER -> {
                editor.putString(KEY_OPENROUTER_API_KEY, cleaned)
                current.copy(openRouterApiKey = cleaned)
            }
            AiProvider.LOCAL_OLLAMA -> {
                editor.putString(KEY_LOCAL_API_KEY, cleaned)
                current.copy(localApiKey = cleaned)
            }
        }
    }

    fun setProviderModelName(provider: AiProvider, value: String) = update { editor, current ->
        val cleaned = value.trim().ifEmpty { provider.defaultModel }
        when (provider) {
            AiProvider.GEMINI -> {
                // GEMINI shares KEY_MODEL_NAME and modelName with setModelName, so either setter
                // overwrites the other.
                editor.putString(KEY_MODEL_NAME, cleaned)
                current.copy(modelName = cleaned)
            }
            AiProvider.OPENAI -> {
                editor.putString(KEY_OPENAI_MODEL_NAME, cleaned)
                current.copy(openaiModelName = cleaned)
            }
            AiProvider.ANTHROPIC -> {
                editor.putString(KEY_ANTHROPIC_MODEL_NAME, cleaned)
                current.copy(anthropicModelName = cleaned)
            }
            AiProvider.OPENROUTER -> {
                editor.putString(KEY_OPENROUTER_MODEL_NAME, cleaned)
                current.copy(openRouterModelName = cleaned)
            }
            AiProvider.LOCAL_OLLAMA -> {
                editor.putString(KEY_LOCAL_MODEL_NAME, cleaned)
                current.copy(localModelName = cleaned)
            }
        }
    }

    fun setLocalBaseUrl(value: String) = update { editor, current ->
        val cleaned = value.trim().trimEnd('/')
        editor.putString(KEY_LOCAL_BASE_URL, cleaned)
        current.copy(localBaseUrl = cleaned)
    }

    fun setLocalApiKey(value: String) = setProviderApiKey(
        provider = AiProvider.LOCAL_OLLAMA,
        value = value
    )

    fun setDefaultCurrency(value: String) = update { editor, current ->
        val normalized = CurrencyConfig.normalizeCode(value)
        editor.putString(KEY_DEFAULT_CURRENCY, normalized)
        current.copy(defaultCurrency = normalized)
    }

    fun setHighValueThreshold(value: Double) = update { editor, current ->
        val safeValue = when {
            value.isNaN() || value.isInfinite() -> AppSettings.DEFAULT_HIGH_VALUE_THRESHOLD
            value < 0.0 -> AppSettings.DEFAULT_HIGH_VALUE_THRESHOLD
            else -> value
        }
        // Stored as a string because SharedPreferences has no double type; readSettingsFromPrefs
        // parses it back and repeats the same checks.
        editor.putString(KEY_HIGH_VALUE_THRESHOLD, safeValue.toString())
        current.copy(highValueThreshold = safeValue)
    }

    fun setThemeMode(value: ThemeMode) = update { editor, current ->
        editor.putString(KEY_THEME_MODE, value.name)
        current.copy(themeMode = value)
    }

    fun setAutoCropObjects(value: Boolean) = update { editor, current ->
        editor.putBoolean(KEY_AUTO_CROP_OBJECTS, value)
        current.copy(autoCropObjects = value)
    }

    fun setSafBackupTreeUri(value: String?) = update { editor, current ->
        val cleaned = value?.trim()?.takeIf { it.isNotEmpty() }
        if (cleaned == null) {
            editor.remove(KEY_SAF_BACKUP_TREE_URI)
        } else {
            editor.putString(KEY_SAF_BACKUP_TREE_URI, cleaned)
        }
        current.copy(safBackupTreeUri = cleaned)
    }

    fun setBackupFrequency(value: BackupFrequency) = update { editor, current ->
        editor.putString(KEY_BACKUP_FREQUENCY, value.name)
        current.copy(backupFrequency = value)
    }

    fun setBackupPassphrase(value: String) = update { editor, current ->
        editor.putString(KEY_BACKUP_PASSPHRASE, value)
        current.copy(backupPassphrase = value)
    }

    fun setRemoteSyncType(value: RemoteSyncType) = update { editor, current ->
        editor.putString(KEY_REMOTE_SYNC_TYPE, value.name)
        current.copy(remoteSyncType = value)
    }

    fun setRemoteEndpointUrl(value: String) = update { editor, current ->
        val cleaned = value.trim()
        editor.putString(KEY_REMOTE_ENDPOINT_URL, cleaned)
        current.copy(remoteEndpointUrl = cleaned)
    }

    fun setRemoteBucketOrPath(value: String) = update { editor, current ->
        val cleaned = value.trim()
        editor.putString(KEY_REMOTE_BUCKET_OR_PATH, cleaned)
        current.copy(remoteBucketOrPath = cleaned)
    }

    fun setRemoteRegion(value: String) = update { editor, current ->
        val cleaned = value.trim().ifEmpty { "us-east-1" }
        editor.putString(KEY_REMOTE_REGION, cleaned)
        current.copy(remoteRegion = cleaned)
    }

    fun setRemoteAccessKeyOrUser(value: String) = update { editor, current ->
        val cleaned = value.trim()
        editor.putString(KEY_REMOTE_ACCESS_KEY_OR_USER, cleaned)
        current.copy(remoteAccessKeyOrUser = cleaned)
    }

    fun setRemoteSecretKeyOrPass(value: String) = update { editor, current ->
        editor.putString(KEY_REMOTE_SECRET_KEY_OR_PASS, value)
        current.copy(remoteSecretKeyOrPass = value)
    }

    fun setLastBackupAt(value: Long?) = update { editor, current ->
        if (value == null) {
            editor.remove(KEY_LAST_BACKUP_AT)
        } else {
            editor.putLong(KEY_LAST_BACKUP_AT, value)
        }
        current.copy(lastBackupAt = value)
    }

    fun setLastBackupStatus(value: String) = update { editor, current ->
        editor.putString(KEY_LAST_BACKUP_STATUS, value)
        current.copy(lastBackupStatus = value)
    }

    /**
     * Writes both backup fields through one editor and one apply, so observers never see a new
     * timestamp with an old status.
     */
    fun setLastBackupResult(timestampMillis: Long?, status: String) = update { editor, current ->
        if (timestampMillis == null) {
            editor.remove(KEY_LAST_BACKUP_AT)
        } else {
            editor.putLong(KEY_LAST_BACKUP_AT, timestampMillis)
        }
        editor.putString(KEY_LAST_BACKUP_STATUS, status)
        current.copy(
            lastBackupAt = timestampMillis,
            lastBackupStatus = status
        )
    }

    /**
     * Wipes every key in the file and resets the flow to a default AppSettings, inside the same
     * lock as update.
     */
    fun clearAll() = synchronized(lock) {
        prefs.edit().clear().apply()
        _settings.value = AppSettings()
    }

    /**
     * Inline so each setter's lambda is expanded in place; block receives the open editor and the
     * current snapshot and must return the new snapshot.
     */
    private inline fun update(block: (SharedPreferences.Editor, AppSettings) -> AppSettings) {
        synchronized(lock) {
            // Read-modify-write under the lock keeps concurrent setters from losing each other's
            // changes to _settings.
            val editor = prefs.edit()
            val updated = block(editor, _settings.value)
            // apply commits to the in-memory preferences at once and writes to disk in the
            // background, so the flow is updated before the write has reached disk.
            editor.apply()
            _settings.value = updated
        }
    }

    /**
     * Called only once, when _settings is initialized; after that all reads go through the flow
     * and disk is not read again.
     */
    private fun readSettingsFromPrefs(): AppSettings {
        val lastBackupAt = if (prefs.contains(KEY_LAST_BACKUP_AT)) {
            // Zero or negative timestamps are treated as no backup recorded.
            prefs.getLong(KEY_LAST_BACKUP_AT, 0L).takeIf { it > 0L }
        } else {
            null
        }
        // Accepts only a parseable, finite, non-negative number; e.g. "abc", "-1" or "NaN" all
        // load as the default threshold.
        val normalizedThreshold = prefs.getString(KEY_HIGH_VALUE_THRESHOLD, null)
            ?.toDoubleOrNull()
            ?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
            ?: AppSettings.DEFAULT_HIGH_VALUE_THRESHOLD

        return AppSettings(
            aiProvider = parseEnum(
                raw = prefs.getString(KEY_AI_PROVIDER, AiProvider.GEMINI.name),
                fallback = AiProvider.GEMINI
            ),
            geminiTier = parseEnum(
                raw = prefs.getString(KEY_GEMINI_TIER, GeminiTier.FREE.name),
                fallback = GeminiTier.FREE
            ),
            geminiApiKey = prefs.getString(KEY_GEMINI_API_KEY, "").orEmpty(),
            modelName = prefs.getString(KEY_MODEL_NAME, "gemini-4-hydrogen").orEmpty().ifBlank { "gemini-4-hydrogen" },
            openaiApiKey = prefs.getString(KEY_OPENAI_API_KEY, "").orEmpty(),
            openaiModelName = prefs.getString(KEY_OPENAI_MODEL_NAME, AiProvider.OPENAI.defaultModel).orEmpty().ifBlank { AiProvider.OPENAI.defaultModel },
            anthropicApiKey = prefs.getString(KEY_ANTHROPIC_API_KEY, "").orEmpty(),
            anthropicModelName = prefs.getString(KEY_ANTHROPIC_MODEL_NAME, AiProvider.ANTHROPIC.defaultModel).orEmpty().ifBlank { AiProvider.ANTHROPIC.defaultModel },
            openRouterApiKey = prefs.getString(KEY_OPENROUTER_API_KEY, "").orEmpty(),
            openRouterModelName = prefs.getString(KEY_OPENROUTER_MODEL_NAME, AiProvider.OPENROUTER.defaultModel).orEmpty().ifBlank { AiProvider.OPENROUTER.defaultModel },
            localBaseUrl = prefs.getString(KEY_LOCAL_BASE_URL, AiProvider.LOCAL_OLLAMA.defaultBaseUrl) ?: AiProvider.LOCAL_OLLAMA.defaultBaseUrl,
            localApiKey = prefs.getString(KEY_LOCAL_API_KEY, "").orEmpty(),
            localModelName = prefs.getString(KEY_LOCAL_MODEL_NAME, AiProvider.LOCAL_OLLAMA.defaultModel).orEmpty().ifBlank { AiProvider.LOCAL_OLLAMA.defaultModel },
            defaultCurrency = CurrencyConfig.normalizeCode(prefs.getString(KEY_DEFAULT_CURRENCY, "CAD")),
            highValueThreshold = normalizedThreshold,
            themeMode = parseEnum(
                raw = prefs.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name),
                fallback = ThemeMode.SYSTEM
            ),
            autoCropObjects = prefs.getBoolean(KEY_AUTO_CROP_OBJECTS, true),
            safBackupTreeUri = prefs.getString(KEY_SAF_BACKUP_TREE_URI, null).orEmpty().takeIf { it.isNotBlank() },
            backupFrequency = parseEnum(
                raw = prefs.getString(KEY_BACKUP_FREQUENCY, BackupFrequency.OFF.name),
                fallback = BackupFrequency.OFF
            ),
            backupPassphrase = prefs.getString(KEY_BACKUP_PASSPHRASE, "").orEmpty(),
            remoteSyncType = parseEnum(
                raw = prefs.getString(KEY_REMOTE_SYNC_TYPE, RemoteSyncType.NONE.name),
                fallback = RemoteSyncType.NONE
            ),
            remoteEndpointUrl = prefs.getString(KEY_REMOTE_ENDPOINT_URL, "").orEmpty(),
            remoteBucketOrPath = prefs.getString(KEY_REMOTE_BUCKET_OR_PATH, "").orEmpty(),
            remoteRegion = prefs.getString(KEY_REMOTE_REGION, "us-east-1").orEmpty().ifBlank { "us-east-1" },
            remoteAccessKeyOrUser = prefs.getString(KEY_REMOTE_ACCESS_KEY_OR_USER, "").orEmpty(),
            remoteSecretKeyOrPass = prefs.getString(KEY_REMOTE_SECRET_KEY_OR_PASS, "").orEmpty(),
            lastBackupAt = lastBackupAt,
            lastBackupStatus = prefs.getString(KEY_LAST_BACKUP_STATUS, "").orEmpty()
        )
    }

    /**
     * Lets createStorage return the chosen preferences together with the encryption flag in one
     * value.
     */
    private data class StorageResult(
        val prefs: SharedPreferences,
        val encrypted: Boolean
    )

    companion object {
        /**
         * These strings are the names on disk; renaming one leaves old values unread, and the
         * field then loads its default.
         */
        private const val KEY_AI_PROVIDER = "ai_provider"
        private const val KEY_GEMINI_TIER = "gemini_tier"
        private const val KEY_GEMINI_API_KEY = "gemini_api_key"
        private const val KEY_MODEL_NAME = "model_name"
        private const val KEY_OPENAI_API_KEY = "openai_api_key"
        private const val KEY_OPENAI_MODEL_NAME = "openai_model_name"
        private const val KEY_ANTHROPIC_API_KEY = "anthropic_api_key"
        private const val KEY_ANTHROPIC_MODEL_NAME = "anthropic_model_name"
        private const val KEY_OPENROUTER_API_KEY = "openrouter_api_key"
        private const val KEY_OPENROUTER_MODEL_NAME = "openrouter_model_name"
        private const val KEY_LOCAL_BASE_URL = "local_base_url"
        private const val KEY_LOCAL_API_KEY = "local_api_key"
        private const val KEY_LOCAL_MODEL_NAME = "local_model_name"
        private const val KEY_DEFAULT_CURRENCY = "default_currency"
        private const val KEY_HIGH_VALUE_THRESHOLD = "high_value_threshold"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_AUTO_CROP_OBJECTS = "auto_crop_objects"
        private const val KEY_SAF_BACKUP_TREE_URI = "saf_backup_tree_uri"
        private const val KEY_BACKUP_FREQUENCY = "backup_frequency"
        private const val KEY_BACKUP_PASSPHRASE = "backup_passphrase"
        private const val KEY_REMOTE_SYNC_TYPE = "remote_sync_type"
        private const val KEY_REMOTE_ENDPOINT_URL = "remote_endpoint_url"
        private const val KEY_REMOTE_BUCKET_OR_PATH = "remote_bucket_or_path"
        private const val KEY_REMOTE_REGION = "remote_region"
        private const val KEY_REMOTE_ACCESS_KEY_OR_USER = "remote_access_key_or_user"
        private const val KEY_REMOTE_SECRET_KEY_OR_PASS = "remote_secret_key_or_pass"
        private const val KEY_LAST_BACKUP_AT = "last_backup_at"
        private const val KEY_LAST_BACKUP_STATUS = "last_backup_status"

        /**
         * Separate file names keep plain fallback storage from ever opening the encrypted file.
         */
        private const val ENCRYPTED_PREFS_NAME = "vaultlens_secure_prefs"
        private const val FALLBACK_PREFS_NAME = "vaultlens_fallback_prefs"

        /**
         * Builds an instance over any preferences the caller supplies, skipping createStorage; the
         * encryption flag is whatever is passed, false by default.
         */
        fun fromSharedPreferences(
            prefs: SharedPreferences,
            isEncryptedStorageActive: Boolean = false
        ): SecurePreferences = SecurePreferences(
            prefs = prefs,
            isEncryptedStorageActive = isEncryptedStorageActive
        )

        private fun createStorage(context: Context): StorageResult {
            // Uses the application context so no shorter-lived context is held by the storage.
            val appContext = context.applicationContext
            // First attempt; any exception moves on to the recovery step instead of escaping.
            val encrypted = runCatching { createEncryptedPrefs(appContext) }
                .recoverCatching {
                    // Retry once after deleting the existing encrypted prefs file.
                    appContext.deleteSharedPreferences(ENCRYPTED_PREFS_NAME)
                    // If this second attempt also throws, encrypted ends as a failure and the
                    // plain fallback file is used; values from the deleted file are lost either
                    // way.
                    createEncryptedPrefs(appContext)
                }

            // encrypted = true only when an encrypted instance was actually built.
            return encrypted.getOrNull()?.let { StorageResult(prefs = it, encrypted = true) }
                ?: StorageResult(
                    prefs = appContext.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE),
                    encrypted = false
                )
        }

        private fun createEncryptedPrefs(context: Context): SharedPreferences {
            // Builds or loads the master key with the AES256_GCM scheme; it encrypts the key sets
            // used by the preferences file.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Key names use AES256_SIV, which is deterministic so the same key name always maps to
            // the same stored entry, while values use AES256_GCM.
            return EncryptedSharedPreferences.create(
                context,
                ENCRYPTED_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        /**
         * Matches by exact, case-sensitive name; e.g. "DARK" resolves if ThemeMode has that
         * constant, but "dark" or a removed name returns fallback.
         */
        private inline fun <reified T : Enum<T>> parseEnum(raw: String?, fallback: T): T {
            if (raw.isNullOrBlank()) return fallback
            return enumValues<T>().firstOrNull { it.name == raw } ?: fallback
        }
    }
}
