package com.privovik.vaultlens.data.remote

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.stubs.AiStandIn
import com.privovik.vaultlens.stubs.AndroidKeyStoreStandIn
import com.privovik.vaultlens.util.MediaStorageHelper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each AI job through GeminiRepository as AppContainer builds it, against the AI stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiJobsTest {
    private lateinit var context: Context
    private lateinit var prefs: SecurePreferences
    private lateinit var standIn: AiStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        standIn = AiStandIn.start()
        context = ApplicationProvider.getApplicationContext()
        prefs = SecurePreferences(context)
    }

    private fun repository() = GeminiRepository(prefs, MediaStorageHelper(context))

    private fun useGemini(model: String = "gemini-4-hydrogen") {
        prefs.setAiProvider(AiProvider.GEMINI)
        prefs.setGeminiApiKey(AiStandIn.GEMINI_KEY)
        prefs.setModelName(model)
    }

    private fun useLocal(baseUrl: String = standIn.localBaseUrl) {
        prefs.setAiProvider(AiProvider.LOCAL_OLLAMA)
        prefs.setLocalBaseUrl(baseUrl)
        prefs.setProviderModelName(AiProvider.LOCAL_OLLAMA, "llava")
    }

    private fun photo(name: String, seed: Int): File = File(context.cacheDir, name).also { file ->
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.setRGB(seed % 64, seed % 48, 0xFFFFFF)
        ImageIO.write(image, "jpg", file)
    }

    @Test
    fun localOllamaListsModelsAndPassesConnectionTest() = runBlocking {
        useLocal()
        val repo = repository()
        assertEquals(AiStandIn.LOCAL_MODELS, repo.fetchAvailableModels().getOrThrow().map { it.id })
        assertTrue(repo.testConnection().getOrThrow().message.startsWith("Connected to Local (Ollama)"))
    }

    @Test
    fun geminiListsFreeTierModelsAndPassesConnectionTest() = runBlocking {
        useGemini()
        val repo = repository()
        // gemini-4-neon is paid-only and gemini-2.0 is retired, so the free tier sees two.
        assertEquals(listOf("gemini-4-hydrogen", "gemini-3.8-flash"), repo.fetchAvailableModels().getOrThrow().map { it.id })
        assertTrue(repo.testConnection().getOrThrow().message.endsWith(": OK"))

        prefs.setModelName("gemini-9-gone")
        val error = repo.testConnection().exceptionOrNull() as GeminiApiException
        assertEquals(404, error.httpCode)
        assertTrue(error.message!!.startsWith("Model gemini-9-gone is unavailable"))
    }

    @Test
    fun photoScanIsAnalysedIntoItemsWithTheHint() = runBlocking {
        useGemini()
        val (items, raw) = repository().analyzePhotoScan(photo("scan.jpg", 7), "usd", promptHint = "hall closet").getOrThrow()
        assertTrue(items.isNotEmpty() && raw.contains("\"items\""))
        assertEquals("Hint: hall closet", items.first().notes)
        assertTrue(items.all { it.name.isNotBlank() && it.box2d != null && it.confidenceScore in 0.6f..1f })
    }

    @Test
    fun serialPlateIsReadThroughTheLocalServer() = runBlocking {
        useLocal()
        val (plate, raw) = repository().analyzeSerialPlate(photo("plate.jpg", 3)).getOrThrow()
        assertTrue(plate.serialNumber.startsWith("SN") && plate.manufacturer.isNotBlank())
        assertTrue(raw.contains(plate.serialNumber))
    }

    @Test
    fun videoWalkthroughIsUploadedThenAnalysed() = runBlocking {
        useGemini()
        val video = File(context.cacheDir, "walk.mp4").apply { writeBytes(Random(5).nextBytes(300_000)) }
        val progress = mutableListOf<Int>()
        val (items, _) = repository().analyzeVideoWalkthrough(video, "CAD", null) { progress += it }.getOrThrow()
        assertTrue(items.isNotEmpty() && items.all { it.timestampSeconds != null })
        assertEquals(listOf(2, 5), progress.take(2))
        assertEquals(100, progress.last())
    }

    @Test
    fun replacementPriceIsLookedUpWithItsSource() = runBlocking {
        useGemini()
        val item = ItemEntity(name = "Espresso machine", brand = "Breville", purchasePrice = 500.0)
        val price = repository().lookupReplacementPrice(item, "cad").getOrThrow()
        assertEquals(575.0, price.estimatedReplacementCost, 0.001)
        assertEquals("CAD", price.currency)
        assertEquals("https://shop.example/search?q=Espresso+machine", price.sourceUrl)
    }

    @Test
    fun missingKeyOrBaseUrlGivesTheNotConfiguredMessage() = runBlocking {
        prefs.setAiProvider(AiProvider.GEMINI)
        assertEquals(
            "Google Gemini API key is not configured. Tap to open AI Settings.",
            repository().testConnection().exceptionOrNull()?.message,
        )
        useLocal(baseUrl = " ")
        assertEquals(
            "Local AI server URL is not configured. Tap to open AI Settings.",
            repository().fetchAvailableModels().exceptionOrNull()?.message,
        )
    }
}
