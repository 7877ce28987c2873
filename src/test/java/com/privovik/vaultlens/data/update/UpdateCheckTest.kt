/*
 * Drives AppUpdateManager through a full update cycle against UpdatePortal, with the portal's
 * certificate trusted. A manual check must find version code 7. Without install permission, the
 * download must stop at the permission gate while keeping the exact APK bytes. On resume, once the
 * permission is granted, an install intent must follow. Last, the portal page opens in a browser.
 * Each step waits through awaitOnMain until manager.state settles, then reads it.
 */
package com.privovik.vaultlens.data.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.privovik.vaultlens.data.awaitOnMain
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
 * site name, with the stand-in's certificate trusted for this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    @Test
    fun checkDownloadInstallAndOpenPortal() {
        // The portal starts first because trust() reads the certificate it makes at start; the two
        // close in reverse order.
        UpdatePortal().use { portal ->
            portal.trust().use {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // Created inside the trust block, since trust() only reaches HTTP clients built
                // after it.
                val manager = AppUpdateManager(VaultLensUpdateChecker(app))

                manager.checkForUpdates(manual = true)
                awaitOnMain { !manager.state.value.isChecking }
                // When no update is found, the status message becomes the failure text, showing
                // why the check came up empty.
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
                // Byte-for-byte comparison with UpdatePortal.APK, the file the portal serves.
                assertArrayEquals(UpdatePortal.APK.readBytes(), checkNotNull(state.downloadedApkFile).readBytes())

                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                // Mimics returning from the settings screen: with the permission now granted, the
                // kept APK goes to the installer as an ACTION_VIEW intent.
                manager.onHostResumed()
                val installer = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, installer.action)
                assertEquals("application/vnd.android.package-archive", installer.type)

                manager.openPortalInBrowser()
                assertEquals("https://vaultlens.example/", shadowOf(app).nextStartedActivity.dataString)
            }
        }
    }
}
