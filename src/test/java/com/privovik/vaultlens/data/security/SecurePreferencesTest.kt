/*
 * Checks that SecurePreferences trims and stores an OpenAI key and model name. A second instance
 * over the same context must read both back. The raw vaultlens_secure_prefs file must hold neither
 * the provider name in any key nor the key text in any value.
 */
package com.privovik.vaultlens.data.security

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecurePreferencesTest {
    @Test
    fun secretsAreStoredEncryptedAndReadBackByTheNextStart() {
        // Installed before either SecurePreferences instance is built.
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SecurePreferences(context)
        prefs.setProviderApiKey(AiProvider.OPENAI, "  sk-test-123  ")
        prefs.setProviderModelName(AiProvider.OPENAI, "gpt-4o")

        // A fresh instance, so the values come from storage rather than from the first instance's
        // memory, and the spaces around the key must be gone.
        val reread = SecurePreferences(context).getCurrentSettings()
        assertTrue(prefs.isEncryptedStorageActive())
        assertEquals("sk-test-123", reread.openaiApiKey)
        assertEquals("gpt-4o", reread.openaiModelName)
        val rawFile = context.getSharedPreferences("vaultlens_secure_prefs", Context.MODE_PRIVATE).all
        // Keys are checked for the provider name and values for the key prefix, so a plain-text
        // write under either one fails the test.
        assertFalse(rawFile.keys.any { "openai" in it } || rawFile.values.any { "sk-test" in it.toString() })
    }
}
