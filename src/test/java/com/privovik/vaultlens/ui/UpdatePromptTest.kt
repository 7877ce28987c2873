package com.privovik.vaultlens.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.NpmStandIn
import com.privovik.vaultlens.stubs.AiStandIn
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * MainActivity's automatic update check, and the one from Settings, against the portal stand-in
 * (stubs/update-portal.sh), which offers version code 7.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class UpdatePromptTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    /** The trust store the AI stand-in sets up, plus the portal's certificate, before the app builds its HTTP client. */
    private val trustPortal = object : ExternalResource() {
        private lateinit var previous: Map<String, String?>

        override fun before() {
            AiStandIn.start()
            previous = trustKeys.associateWith { System.getProperty(it) }
            val current = previous.getValue(trustKeys[0])?.let(::File) ?: File(System.getProperty("java.home"), "lib/security/cacerts")
            val store = KeyStore.getInstance(previous.getValue(trustKeys[2]) ?: KeyStore.getDefaultType()).apply {
                current.inputStream().use { load(it, (previous.getValue(trustKeys[1]) ?: PASSWORD).toCharArray()) }
                val cert = File(work, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
                setCertificateEntry("update-portal", cert)
            }
            val storeFile = File.createTempFile("trust", ".p12", work).apply { outputStream().use { store.store(it, PASSWORD.toCharArray()) } }
            trustKeys.zip(listOf(storeFile.path, PASSWORD, store.type)).forEach { (key, value) -> System.setProperty(key, value) }
        }

        override fun after() = previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(trustPortal).around(AppUnderTest.setUp()).around(composeRule)

    private fun waitForUpdateDialog() = composeRule.waitUntil(60_000) {
        composeRule.onAllNodesWithText("Download and Install").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startingTheAppOffersTheNewerVersion() {
        waitForUpdateDialog()
        composeRule.onNodeWithText("Current: v1.3.0 (code 6) → New: v1.4.0 (code 7)").assertExists()
        composeRule.onNodeWithText("Later").assertExists()
    }

    @Test
    fun settingsChecksForTheUpdateAndDownloadsIt() {
        val app = composeRule.activity.application
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitForUpdateDialog()
        composeRule.onNodeWithText("Later").performClick()

        composeRule.openTab("Settings")
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Check for updates"))
        composeRule.onNodeWithText("Check for updates").performClick()
        waitForUpdateDialog()
        composeRule.onNodeWithText("Later").performClick()

        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Download update"))
        composeRule.onNodeWithText("Download update").performClick()
        composeRule.waitFor { shadowOf(app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
    }

    companion object {
        private const val PORTAL_ADDRESS = "127.0.80.1"
        private const val PASSWORD = "changeit"
        private val trustKeys = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        private lateinit var portal: NpmStandIn
        private lateinit var work: File

        @BeforeClass
        @JvmStatic
        fun startPortal() {
            work = Files.createTempDirectory("update-portal").toFile()
            val apk = File("target/resources.ap_").absoluteFile
            portal = NpmStandIn(PORTAL_ADDRESS, 443, "./update-portal.sh", work.path, PORTAL_ADDRESS, apk.path)
        }

        @AfterClass
        @JvmStatic
        fun stopPortal() = portal.close()
    }
}
