package com.privovik.vaultlens.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.NpmStandIn
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity's automatic update check against the portal stand-in (stubs/update-portal.sh), which
 * offers version code 7. The portal and its trusted certificate are in place before the application
 * builds its HTTP client.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.setUp()).around(composeRule)

    @Test
    fun startingTheAppOffersTheNewerVersion() {
        composeRule.waitUntil(60_000) {
            composeRule.onAllNodesWithText("Download and Install").fetchSemanticsNodes().isNotEmpty()
        }
        composeRule.onNodeWithText("Current: v1.3.0 (code 6) → New: v1.4.0 (code 7)").assertExists()
        composeRule.onNodeWithText("Later").assertExists()
    }

    companion object {
        private const val PORTAL_ADDRESS = "127.0.80.1"
        private val trustKeys = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        private lateinit var portal: NpmStandIn
        private lateinit var previousTrust: Map<String, String?>

        @BeforeClass
        @JvmStatic
        fun startPortal() {
            val work = Files.createTempDirectory("update-portal").toFile()
            val apk = File("target/resources.ap_").absoluteFile
            portal = NpmStandIn(PORTAL_ADDRESS, 443, "./update-portal.sh", work.path, PORTAL_ADDRESS, apk.path)
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                val cert = File(work, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
                setCertificateEntry("update-portal", cert)
            }
            val storeFile = File(work, "trust.p12").apply { outputStream().use { store.store(it, "changeit".toCharArray()) } }
            previousTrust = trustKeys.associateWith { System.getProperty(it) }
            trustKeys.zip(listOf(storeFile.path, "changeit", "PKCS12")).forEach { (key, value) -> System.setProperty(key, value) }
        }

        @AfterClass
        @JvmStatic
        fun stopPortal() {
            // Other tests' stand-ins (the AI one) set the JVM's trust store before this class.
            previousTrust.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            portal.close()
        }
    }
}
