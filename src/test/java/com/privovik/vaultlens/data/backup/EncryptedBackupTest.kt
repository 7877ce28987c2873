package com.privovik.vaultlens.data.backup

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.LocationType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Saves an encrypted backup to a chosen file and restores it, wired as AppContainer wires BackupManager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncryptedBackupTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val photo = File(app.filesDir, "vaultlens_media/photos/tv.jpg")

    @After
    fun closeDatabase() = VaultLensDatabase.closeAndReset()

    @Test
    fun backupToFileRestoresVaultAndRefusesWrongPassphrase() = runBlocking {
        val db = VaultLensDatabase.getInstance(app)
        val roomId = db.locationDao().insert(LocationEntity(name = "Living Room", type = LocationType.ROOM))
        db.itemDao().insert(ItemEntity(name = "TV", locationId = roomId, purchasePrice = 899.0))
        photo.parentFile!!.mkdirs()
        photo.writeText("jpeg bytes")
        var reopened = 0
        val manager = BackupManager(app, SecurePreferences(app), onDatabaseReopened = { reopened++ })
        // The document the system file picker hands back for "save" and later for "open".
        val chosenFile = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AVaultLens.zip")
        val saved = File(app.getExternalFilesDir(null), "VaultLens.zip")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(chosenFile) { FileOutputStream(saved) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(chosenFile) { FileInputStream(saved) }

        assertTrue(manager.exportEncryptedToUri("correct horse", chosenFile).getOrThrow().startsWith("Exported encrypted backup"))

        db.itemDao().insert(ItemEntity(name = "Bike"))
        photo.delete()
        val refused = manager.restoreEncryptedFromUri(chosenFile, "wrong horse").exceptionOrNull()
        assertEquals("Incorrect backup passphrase", refused?.message)
        assertEquals(2, VaultLensDatabase.getInstance(app).itemDao().getAll().size)

        val summary = manager.restoreEncryptedFromUri(chosenFile, "correct horse").getOrThrow()
        assertEquals(BackupManager.RestoreSummary(itemCount = 1, locationCount = 1, mediaFilesRestored = 1), summary)
        assertEquals(1, reopened)
        assertEquals(listOf("TV"), VaultLensDatabase.getInstance(app).itemDao().getAll().map { it.name })
        assertEquals("jpeg bytes", photo.readText())

        // A backup whose database is not a vault fails its check; with no database before, none is left.
        val otherDb = File(app.cacheDir, "other.db")
        SQLiteDatabase.openOrCreateDatabase(otherDb, null).use { it.version = 1; it.execSQL("CREATE TABLE notes(body TEXT)") }
        ZipFile(saved, "correct horse".toCharArray()).use { zip ->
            zip.addFile(otherDb, ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES; fileNameInZip = "vaultlens.db" })
        }
        VaultLensDatabase.closeAndReset()
        app.deleteDatabase("vaultlens.db")
        assertTrue(manager.restoreEncryptedFromUri(chosenFile, "correct horse").isFailure)
        assertFalse(app.getDatabasePath("vaultlens.db").exists())
    }
}
