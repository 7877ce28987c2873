package com.privovik.vaultlens.data.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.privovik.vaultlens.data.NpmStandIn
import com.privovik.vaultlens.data.awaitOnMain
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The update flow against the portal stand-in (stubs/update-portal.sh), reached under the app's own
 * site name: the test JVM's hosts file maps vaultlens.example to 127.0.80.1, and the stand-in's
 * certificate, made at start, becomes the JVM's trust store for this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    @Test
    fun checkDownloadInstallAndOpenPortal() {
        val work = Files.createTempDirectory("update-portal").toFile()
        val apk = File("target/resources.ap_").absoluteFile
        NpmStandIn(PORTAL_ADDRESS, 443, "./update-portal.sh", work.path, PORTAL_ADDRESS, apk.path).use {
            withTrustedCertificate(File(work, "cert.pem")) {
                val app = ApplicationProvider.getApplicationContext<Application>()
                val manager = AppUpdateManager(VaultLensUpdateChecker(app))

                manager.checkForUpdates(manual = true)
                awaitOnMain { !manager.state.value.isChecking }
                val update = checkNotNull(manager.state.value.availableUpdate) { manager.state.value.statusMessage.orEmpty() }
                assertEquals(7, update.versionCode)
                assertEquals("1.3.0", update.currentVersionName)
                assertTrue(manager.state.value.showDialog)

                // Without the install-unknown-apps permission the APK is kept for after the settings screen.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
                manager.downloadAndInstall()
                awaitOnMain { !manager.state.value.isDownloading }
                val state = manager.state.value
                assertEquals(100, state.downloadProgressPercent)
                assertTrue(state.installPermissionRequired)
                assertArrayEquals(apk.readBytes(), checkNotNull(state.downloadedApkFile).readBytes())

                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                manager.onHostResumed()
                val installer = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, installer.action)
                assertEquals("application/vnd.android.package-archive", installer.type)

                manager.openPortalInBrowser()
                assertEquals("https://vaultlens.example/", shadowOf(app).nextStartedActivity.dataString)
            }
        }
    }

    private fun withTrustedCertificate(pem: File, block: () -> Unit) {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("update-portal", pem.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val storeFile = File(pem.parentFile, "trust.p12").apply { outputStream().use { store.store(it, PASSWORD.toCharArray()) } }
        val keys = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        val previous = keys.associateWith { System.getProperty(it) }
        keys.zip(listOf(storeFile.path, PASSWORD, "PKCS12")).forEach { (key, value) -> System.setProperty(key, value) }
        try {
            block()
        } finally {
            previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
    }

    private companion object {
        const val PORTAL_ADDRESS = "127.0.80.1"
        const val PASSWORD = "changeit"
    }
}
