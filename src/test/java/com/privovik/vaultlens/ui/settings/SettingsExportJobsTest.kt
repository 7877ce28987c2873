/*
 * Drives MainActivity's Settings tab under Robolectric and checks each control against the saved
 * settings, the database, WorkManager's unique work or the intents the activity starts. The rule
 * chain makes AppUnderTest.setUp() the outer rule, so its setup wraps the compose rule's activity
 * launch, and every test then begins on the Settings tab. Most steps first scroll the single
 * scrollable node to a label so the target is on screen before it is clicked or typed into.
 * Chooser and picker intents are taken from the activity's Robolectric shadow, and picker results
 * are fed back with receiveResult.
 */
package com.privovik.vaultlens.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.NpmStandIn
import com.privovik.vaultlens.stubs.PdfDocumentStandIn
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.GeminiTier
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.domain.model.ThemeMode
import com.privovik.vaultlens.stubs.AiStandIn
import com.privovik.vaultlens.ui.AppUnderTest
import com.privovik.vaultlens.ui.clickText
import com.privovik.vaultlens.ui.openTab
import com.privovik.vaultlens.ui.waitFor
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings and export screen's jobs from MainActivity, through the real repository and database. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SettingsExportJobsTest {
    /**
     * Not a rule by itself; it runs only as the inner link of the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.setUp()).around(compose)

    /**
     * A getter, so each read sees AppUnderTest's current container rather than one captured when
     * the test object was built.
     */
    private val container get() = AppUnderTest.container
    /**
     * Read again on every access, so an assertion made right after a click sees what the secure
     * preferences hold at that moment.
     */
    private val settings get() = container.securePreferences.currentSettings

    @Before
    fun openSettings() = compose.openTab("Settings")

    private fun click(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.clickText(text)
    }

    /**
     * performTextReplacement clears the field first, so typing twice under the same label
     * overwrites instead of appending; onNodeWithText fails if more than one node shows the label.
     */
    private fun type(label: String, text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performTextReplacement(text)
    }

    /**
     * Substring match, so "Connected: " accepts any message that contains it; waitUntil throws if
     * nothing matches within 30 s.
     */
    private fun awaitText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Blocks on the future; an empty list means no work was ever enqueued under that unique name.
     */
    private fun uniqueWork(name: String): List<WorkInfo> =
        WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork(name).get()

    private fun addItem(name: String, value: Double) = runBlocking {
        container.inventoryRepository.saveManualItem(ItemEntity(name = name, status = ItemStatus.APPROVED, replacementValue = value))
    }

    @Test
    fun aiProviderTierKeyModelAndUrlSavedModelsFetchedTestedAndApplied() {
        val repository = container.inventoryRepository
        // Three bytes are written so the job points at a capture file that exists and is not
        // empty.
        val photo = container.mediaStorageHelper.createCaptureFile().apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val job = runBlocking { repository.enqueueAnalysisJob(null, AnalysisJobType.PHOTO_SCAN, photo.path) }
        runBlocking { repository.processPendingAnalysisJob(job) }

        click("Paid API")
        type("Google Gemini API key", AiStandIn.GEMINI_KEY)
        click("Save AI settings")
        assertEquals(GeminiTier.PAID, settings.geminiTier)
        assertEquals(AiStandIn.GEMINI_KEY, settings.geminiApiKey)

        // Returns the running server if one was already started in this JVM.
        val standIn = AiStandIn.start()
        click(AiProvider.LOCAL_OLLAMA.displayName)
        type("Local server URL", standIn.localBaseUrl)
        type("Model", "llava")
        click("Save AI settings")
        assertEquals(AiProvider.LOCAL_OLLAMA, settings.aiProvider)
        assertEquals(standIn.localBaseUrl, settings.localBaseUrl)
        click("Fetch models")
        // The last name in the local model list shows only after Fetch models has read the
        // server's list.
        awaitText(AiStandIn.LOCAL_MODELS.last())
        click("Test connection")
        awaitText("Connected: ")

        compose.clickText("Save & Apply")
        compose.waitFor { container.database.pendingAnalysisJobDao().getById(job)?.status == JobStatus.QUEUED }
    }

    private fun sharedType(): String? {
        // Waits up to 10 s for any started activity; nextStartedActivity then removes it, so each
        // call consumes exactly one intent.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and its type is the shared
        // file's MIME type.
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.type
    }

    @Test
    @Config(shadows = [PdfDocumentStandIn::class])
    fun pdfAndCsvExportsFollowTheChosenScope() {
        // Piano 12,000 and mug 8: the High-Value Only step below relies on the default threshold
        // lying between these two values.
        addItem("Grand piano", 12_000.0)
        addItem("Coffee mug", 8.0)
        click("Export PDF")
        assertEquals("application/pdf", sharedType())
        // single fails if the exports folder holds no PDF or more than one.
        val pdf = File(compose.activity.cacheDir, "exports").listFiles()!!.single { it.name.endsWith(".pdf") }.readText()
        assertTrue(pdf.contains("Grand piano") && pdf.contains("Coffee mug"))

        click("High-Value Only")
        click("Export CSV")
        assertEquals("text/csv", sharedType())
        val csv = File(compose.activity.cacheDir, "exports").listFiles()!!.single { it.name.endsWith(".csv") }.readText()
        assertTrue(csv.contains("Grand piano"))
        assertFalse(csv.contains("Coffee mug"))
    }

    @Test
    fun remoteWebDavSettingsSavedTestedAndBackedUpNow() {
        // The backups subfolder matches the "Remote folder path" typed below, and the final wait
        // watches it for the uploaded file.
        val storage = Files.createTempDirectory("webdav").toFile().apply { File(this, "backups").mkdirs() }
        val port = NpmStandIn.freePort()
        NpmStandIn("127.0.0.1", port, "node", "backup-webdav.js", storage.path, "$port", "vault", "s3cret").use {
            click(RemoteSyncType.WEBDAV.displayName)
            type("Endpoint URL", "http://127.0.0.1:$port/")
            type("Remote folder path", "backups")
            type("Username", "vault")
            type("Password", "s3cret")
            type("Backup encryption passphrase", "correct horse")
            click("Save backup settings")
            assertEquals("http://127.0.0.1:$port/", settings.remoteEndpointUrl)
            assertEquals("correct horse", settings.backupPassphrase)

            click("Test remote")
            awaitText("Connected: WebDAV endpoint reachable")
            click("Back up now")
            compose.waitUntil(30_000) { File(storage, "backups").list()!!.isNotEmpty() }
        }
    }

    @Test
    fun backupFolderChosenAndCleared() {
        // The last path segment is the encoded form of primary:VaultBackups, which is why the
        // screen is expected to name the folder VaultBackups.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AVaultBackups")
        click("Choose folder")
        // Takes the pending picker request off the shadow's queue; receiveResult then delivers the
        // chosen tree to that request's launcher.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        // Lets the result callback and recomposition finish before the settings are read.
        compose.waitForIdle()
        assertEquals(tree.toString(), settings.safBackupTreeUri)
        awaitText("Backup folder: VaultBackups")

        click("Clear folder")
        assertNull(settings.safBackupTreeUri)
    }

    @Test
    fun backupFrequencySchedulesThePeriodicBackup() {
        click(BackupFrequency.DAILY.displayName)
        assertEquals(BackupFrequency.DAILY, settings.backupFrequency)
        // single also asserts that choosing a frequency leaves exactly one scheduled backup under
        // that name.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("vaultlens_scheduled_backup").single().state)
    }

    private fun restoreFrom(file: File, passphrase: String) {
        click("Restore from backup")
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
        compose.onNodeWithText("Backup passphrase").performTextReplacement(passphrase)
        // Exact text match, so this finds the Restore button and not "Restore from backup"; it
        // must stay disabled until the overwrite acknowledgement is clicked.
        compose.onNodeWithText("Restore").assertIsNotEnabled()
        compose.clickText("I understand my current data will be overwritten")
        compose.clickText("Restore")
    }

    @Test
    fun backupSavedToPickedFileRestoresOnlyWithItsPassphrase() {
        addItem("Road bicycle", 900.0)
        val picked = Files.createTempFile("picked", ".zip").toFile()
        type("Backup encryption passphrase", "correct horse")
        click("Save backup to file")
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Uri.fromFile points at the temp file itself, so the length check below reads what the
        // app wrote.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        awaitText("Last backup")
        assertTrue(picked.length() > 0)
        addItem("Added after the backup", 10.0)

        // The wrong passphrase must fail before the right one is tried against the same file.
        restoreFrom(picked, "wrong horse")
        awaitText("Restore failed")
        restoreFrom(picked, "correct horse")
        awaitText("Restored 1 item(s)")
        compose.clickText("OK")
        assertEquals(listOf("Road bicycle"), runBlocking { container.database.itemDao().getAll().map { it.name } })
    }

    @Test
    fun currencyThresholdThemeAndAutoCrop() {
        // The value 650 sits between the two thresholds used below: it is high-value at 500 and
        // not at 700.
        addItem("Espresso machine", 650.0)
        click("USD")
        type("High-value threshold", "500")
        click("Apply")
        click(ThemeMode.DARK.displayName)
        // Clicked without scrolling; onNode needs exactly one toggleable node on screen, and the
        // final check expects this click to turn autoCropObjects off.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)

        assertEquals("USD", settings.defaultCurrency)
        assertEquals(500.0, settings.highValueThreshold, 0.0)
        // Polled rather than asserted at once, because the item's isHighValue flag is recomputed
        // in the database after Apply.
        compose.waitFor { container.database.itemDao().getAll().single().isHighValue }
        type("High-value threshold", "700")
        click("Apply")
        assertEquals(700.0, settings.highValueThreshold, 0.0)
        compose.waitFor { !container.database.itemDao().getAll().single().isHighValue }
        // Non-numeric input must show the validation message and leave the saved threshold at 700.
        type("High-value threshold", "lots")
        click("Apply")
        awaitText("Enter a valid non-negative threshold amount")
        assertEquals(700.0, settings.highValueThreshold, 0.0)
        assertEquals(ThemeMode.DARK, settings.themeMode)
        assertFalse(settings.autoCropObjects)
    }

    @Test
    fun refreshAllPricesIsQueued() {
        click("Refresh all prices")
        // Exactly one work entry is expected under this unique name after a single click.
        assertEquals(1, uniqueWork("vaultlens_price_refresh_all").size)
    }
}
