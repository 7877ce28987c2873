/*
 * Builds the app's shared services once from the application context and wires them together, so
 * the Gemini repository, inventory repository and backup manager share the same SecurePreferences
 * and MediaStorageHelper instances. Most services are created eagerly in declaration order, while
 * the database is looked up on every access. When the backup manager reports a reopened database,
 * reopenDatabase bumps a counter flow that observers can watch, then reopens the database and
 * restores default locations in the background.
 */
package com.privovik.vaultlens

import android.content.Context
import com.privovik.vaultlens.data.backup.BackupManager
import com.privovik.vaultlens.data.export.CsvClaimExporter
import com.privovik.vaultlens.data.export.PdfClaimExporter
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.remote.GeminiRepository
import com.privovik.vaultlens.data.repository.InventoryRepository
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.data.update.AppUpdateManager
import com.privovik.vaultlens.data.update.VaultLensUpdateChecker
import com.privovik.vaultlens.domain.dedup.DuplicateDetector
import com.privovik.vaultlens.util.MediaStorageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppContainer(context: Context) {

    val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val containerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val securePreferences: SecurePreferences = SecurePreferences(appContext)
    val mediaStorageHelper: MediaStorageHelper = MediaStorageHelper(appContext)
    val duplicateDetector: DuplicateDetector = DuplicateDetector()
    val geminiRepository: GeminiRepository = GeminiRepository(securePreferences, mediaStorageHelper)
    val inventoryRepository: InventoryRepository = InventoryRepository(
        context = appContext,
        securePreferences = securePreferences,
        mediaStorageHelper = mediaStorageHelper,
        geminiRepository = geminiRepository,
        duplicateDetector = duplicateDetector,
    )
    /**
     * A getter rather than a stored field, so callers get whatever instance getInstance returns at
     * that moment, such as after a reopen.
     */
    val database: VaultLensDatabase
        get() = VaultLensDatabase.getInstance(appContext)
    val pdfClaimExporter: PdfClaimExporter = PdfClaimExporter(appContext)
    val csvClaimExporter: CsvClaimExporter = CsvClaimExporter(appContext)
    val backupManager: BackupManager = BackupManager(
        context = appContext,
        securePreferences = securePreferences,
        onDatabaseReopened = ::reopenDatabase,
    )
    val updateChecker: VaultLensUpdateChecker = VaultLensUpdateChecker(appContext)
    val updateManager: AppUpdateManager = AppUpdateManager(updateChecker)

    /**
     * Starts at 0 and rises by one per reopen, so after two reopens collectors see 2.
     */
    private val _databaseEpoch = MutableStateFlow(0)
    val databaseEpoch: StateFlow<Int> = _databaseEpoch.asStateFlow()

    /**
     * The epoch is bumped at once on the calling thread, while the open and default-location work
     * runs later on the IO scope; runCatching swallows any failure there.
     */
    fun reopenDatabase() {
        val db = VaultLensDatabase.getInstance(appContext)
        _databaseEpoch.update { it + 1 }
        containerScope.launch {
            runCatching {
                // Reading writableDatabase forces the database open before ensureDefaultLocations
                // uses it.
                db.openHelper.writableDatabase
                inventoryRepository.ensureDefaultLocations()
            }
        }
    }
}
