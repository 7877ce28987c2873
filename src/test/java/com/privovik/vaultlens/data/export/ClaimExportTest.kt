package com.privovik.vaultlens.data.export

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.data.awaitOnMain
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.domain.model.ExportScope
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.stubs.PdfDocumentStandIn
import com.privovik.vaultlens.ui.settings.SettingsExportViewModel
import com.privovik.vaultlens.ui.settings.ShareFileRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings screen's claim exports: a PDF and a CSV for each scope, handed on for sharing. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfDocumentStandIn::class])
class ClaimExportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() = VaultLensDatabase.closeAndReset()

    @Test
    fun pdfAndCsvForEachScope() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val container = VaultLensApplication.from(context).container
        container.inventoryRepository.ensureDefaultLocations()
        val rooms = container.database.locationDao().getAll().associate { it.name to it.id }
        val items = container.database.itemDao()
        items.insert(ItemEntity(name = "Toaster", locationId = rooms["Kitchen"], status = ItemStatus.APPROVED, purchasePrice = 40.0))
        items.insert(ItemEntity(name = "Espresso machine", locationId = rooms["Kitchen"], status = ItemStatus.APPROVED, replacementValue = 1500.0))
        items.insert(ItemEntity(name = "Drill", locationId = rooms["Garage"], status = ItemStatus.APPROVED, replacementValue = 150.0, isScheduledRider = true))
        items.insert(ItemEntity(name = "Unreviewed TV", locationId = rooms["Kitchen"], replacementValue = 2000.0))
        val viewModel = SettingsExportViewModel(container)
        val shared = mutableListOf<ShareFileRequest>()
        val collecting = CoroutineScope(Dispatchers.Unconfined).apply { launch { viewModel.shareRequests.collect { shared += it } } }

        // Item names in drawing order: the rider summary (highest replacement value first), then
        // each room's section.
        val names = setOf("Toaster", "Espresso machine", "Drill", "Unreviewed TV")
        listOf(
            Triple(ExportScope.EntireHome, "Entire Home", listOf("Espresso machine", "Drill", "Drill", "Espresso machine", "Toaster")),
            Triple(ExportScope.SpecificRoom(rooms.getValue("Kitchen")), "Specific Room: My Home \u203A Kitchen", listOf("Espresso machine", "Espresso machine", "Toaster")),
            Triple(ExportScope.HighValueOnly, "High-Value Only", listOf("Espresso machine", "Drill", "Drill", "Espresso machine")),
        ).forEach { (scope, label, pdfNames) ->
            shared.clear()
            viewModel.exportPdf(scope)
            awaitOnMain { shared.size == 1 }
            viewModel.exportCsv(scope)
            awaitOnMain { shared.size == 2 }
            val (pdf, csv) = shared
            assertEquals(listOf("application/pdf", "text/csv"), shared.map { it.mimeType })

            val drawn = pdf.file.readLines()
            assertTrue(drawn.toString(), "Scope: $label" in drawn)
            assertEquals(pdfNames, drawn.filter { it in names })
            val csvRows = csv.file.readText().trim().split("\r\n")
            assertEquals(pdfNames.toSet(), csvRows.drop(1).map { it.split(",")[2] }.toSet())
        }
        collecting.cancel()
    }
}
