package com.privovik.vaultlens.data.backup

import android.app.Application
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.data.awaitOnMain
import com.privovik.vaultlens.data.NpmStandIn
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.RemoteSyncType
import com.privovik.vaultlens.stubs.BackupFolderStandIn
import com.privovik.vaultlens.ui.settings.SettingsExportViewModel
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Off-site backup and the connection test: a scheduled one into a SAF folder, S3 (s3rver) and WebDAV (webdav-server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteBackupTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = SecurePreferences(app)
    private val manager = BackupManager(app, prefs)
    private val storage = Files.createTempDirectory("remote-backup").toFile()
    private val port = NpmStandIn.freePort()

    @After
    fun closeDatabase() = VaultLensDatabase.closeAndReset()

    @Test
    fun s3BackupIsSignedAndStored() = runBlocking {
        NpmStandIn(
            "127.0.0.1", port, "node", "node_modules/s3rver/bin/s3rver.js",
            "-d", storage.path, "-a", "127.0.0.1", "-p", "$port", "--configure-bucket", "vaultlens", "--silent",
        ).use {
            configure(RemoteSyncType.S3, "vaultlens/phone", "S3RVER", "S3RVER")
            assertEquals("S3 bucket 'vaultlens' verified [HTTP 200]", manager.testRemoteBackupConnection().getOrThrow())
            val summary = manager.runOffsiteBackup().getOrThrow()
            assertTrue(summary, summary.startsWith("S3 Compatible: S3 uploaded vaultlens-") && " to vaultlens (" in summary)
            assertIsBackupArchive(File(storage, "vaultlens/phone").listFiles()!!.single { it.name.endsWith(".zip._S3rver_object") })

            // s3rver knows only its own access key.
            prefs.setRemoteAccessKeyOrUser("NOT-A-KEY")
            val refused = manager.testRemoteBackupConnection().exceptionOrNull()?.message.orEmpty()
            assertTrue(refused, "HTTP 403" in refused)
        }
    }

    @Test
    fun webDavBackupIsStored() = runBlocking {
        File(storage, "backups").mkdirs()
        NpmStandIn("127.0.0.1", port, "node", "backup-webdav.js", storage.path, "$port", "vault", "s3cret").use {
            configure(RemoteSyncType.WEBDAV, "backups", "vault", "s3cret")
            assertEquals("WebDAV endpoint reachable [HTTP 207]", manager.testRemoteBackupConnection().getOrThrow())
            val summary = manager.runOffsiteBackup().getOrThrow()
            assertTrue(summary, summary.startsWith("WebDAV: WebDAV uploaded vaultlens-"))
            assertIsBackupArchive(File(storage, "backups").listFiles()!!.single())

            prefs.setRemoteSecretKeyOrPass("wrong")
            val refused = manager.testRemoteBackupConnection().exceptionOrNull()?.message.orEmpty()
            assertTrue(refused, refused.startsWith("WebDAV authentication failed"))
        }
    }

    @Test
    @Config(application = VaultLensApplication::class)
    fun dailyBackupIsScheduledIntoTheChosenSafFolder() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val container = VaultLensApplication.from(app).container
        val folder = File(app.cacheDir, "picked/${BackupFolderStandIn.FOLDER_ID}").apply { mkdirs() }
        Robolectric.buildContentProvider(BackupFolderStandIn::class.java).create(BackupFolderStandIn.AUTHORITY)
        val settings = container.securePreferences
        settings.setSafBackupTreeUri(DocumentsContract.buildTreeDocumentUri(BackupFolderStandIn.AUTHORITY, BackupFolderStandIn.FOLDER_ID).toString())
        settings.setBackupPassphrase("$PASSPHRASE ")
        assertEquals("Writable SAF folder ready: Backups", container.backupManager.testSafBackupConnection().getOrThrow())

        SettingsExportViewModel(container).setBackupFrequency(BackupFrequency.DAILY)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vaultlens_scheduled_backup").get().single()
        assertEquals(TimeUnit.DAYS.toMillis(1), work.periodicityInfo?.repeatIntervalMillis)
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        awaitOnMain { settings.currentSettings.lastBackupStatus.isNotEmpty() }
        val status = settings.currentSettings.lastBackupStatus
        assertTrue(status, status.startsWith("SAF Folder: Uploaded VaultLens_Backup_") && status.endsWith(" to Backups"))
        val archive = folder.listFiles()!!.single()
        // The stored passphrase ends in a space; a restore typing it exactly as stored opens the archive.
        container.backupManager.restoreEncryptedArchive(archive, "$PASSPHRASE ").getOrThrow()
        assertIsBackupArchive(archive)
    }

    private fun configure(type: RemoteSyncType, bucketOrPath: String, user: String, secret: String) {
        prefs.setRemoteSyncType(type)
        prefs.setRemoteEndpointUrl("http://127.0.0.1:$port/")
        prefs.setRemoteBucketOrPath(bucketOrPath)
        prefs.setRemoteAccessKeyOrUser(user)
        prefs.setRemoteSecretKeyOrPass(secret)
        prefs.setBackupPassphrase(PASSPHRASE)
    }

    private fun assertIsBackupArchive(file: File) {
        val entries = ZipFile(file, PASSPHRASE.toCharArray()).use { zip -> zip.fileHeaders.map { it.fileName } }
        assertTrue(entries.toString(), "vaultlens.db" in entries && "manifest.json" in entries)
    }

    private companion object {
        const val PASSPHRASE = "correct horse"
    }
}
