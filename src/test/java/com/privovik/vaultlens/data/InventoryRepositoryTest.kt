/*
 * Drives InventoryRepository and AnalysisWorker under Robolectric through the objects the
 * application's container hands out, so the tests see the same wiring the app uses. setUp must
 * initialise the test WorkManager before the container is touched, then seed the default locations
 * that later lookups by name rely on. Inputs come from two helpers: photo writes a small JPEG
 * inside the vault, and serveAi starts a loopback HTTP server that plays the AI provider so
 * analysis jobs run offline. tearDown stops that server and resets the database singleton.
 */
package com.privovik.vaultlens.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.LocationEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.repository.InventoryRepository
import com.privovik.vaultlens.data.security.SecurePreferences
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.ExportScope
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.domain.model.LocationType
import com.privovik.vaultlens.util.MediaStorageHelper
import com.privovik.vaultlens.worker.AnalysisWorker
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data-layer jobs through the application's AppContainer, on a real Room database. */
@RunWith(RobolectricTestRunner::class)
class InventoryRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: SecurePreferences
    private lateinit var media: MediaStorageHelper
    private lateinit var repo: InventoryRepository
    /**
     * Null unless a test calls serveAi; tearDown stops it only when it was started.
     */
    private var aiServer: HttpServer? = null

    /**
     * A getter, so every access goes through getInstance instead of keeping one instance across
     * tearDown's closeAndReset.
     */
    private val db get() = VaultLensDatabase.getInstance(context)

    @Before
    fun setUp() {
        // Runs before the container is read, so the repository and the unique-work assertions
        // share this test WorkManager. The synchronous executor lets work state be read right
        // after enqueueAnalysisJob returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        val container = VaultLensApplication.from(context).container
        prefs = container.securePreferences
        media = container.mediaStorageHelper
        repo = container.inventoryRepository
        runBlocking { repo.ensureDefaultLocations() }
    }

    @After
    fun tearDown() {
        aiServer?.stop(0)
        VaultLensDatabase.closeAndReset()
    }

    private suspend fun location(name: String): LocationEntity = db.locationDao().getAll().first { it.name == name }

    private suspend fun item(id: Long): ItemEntity? = db.itemDao().getById(id)

    /**
     * createCaptureFile puts the file inside the vault root, so toRelativePath gives a vault path,
     * and the size and digest checks see a real 40×30 JPEG.
     */
    private fun photo(): File = media.createCaptureFile().also {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    /** A local OpenAI-compatible server (provider LOCAL_OLLAMA) that answers every request alike. */
    private fun serveAi(status: Int, content: String) {
        // Shaped like a chat-completions reply; JSONObject.quote escapes content, so a JSON
        // payload such as an items list travels as the message's string content.
        val body = """{"choices":[{"message":{"role":"assistant","content":${org.json.JSONObject.quote(content)}}}]}"""
        // Port 0 lets the system pick a free loopback port, which is read back from the bound
        // address below.
        aiServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                val bytes = body.toByteArray()
                // The exact byte length is sent as the content length, e.g. 4 for "busy".
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // The provider is switched first, then the base URL is built from the server's bound host
        // and port.
        prefs.setAiProvider(AiProvider.LOCAL_OLLAMA)
        prefs.setLocalBaseUrl("http://${aiServer!!.address.hostString}:${aiServer!!.address.port}")
    }

    // ── Locations ────────────────────────────────────────────────────────────

    @Test
    fun defaultLocationsAreSeededOnce() = runBlocking {
        // This is a second call after the one in setUp; exactly five names below shows nothing was
        // added twice.
        repo.ensureDefaultLocations()
        val all = db.locationDao().getAll()
        assertEquals(listOf("My Home", "Living Room", "Kitchen", "Garage", "Master Bedroom"), all.map { it.name })
        // Every entry after the first is a room whose parent is the first, the home.
        assertTrue(all.drop(1).all { it.parentId == all[0].id && it.type == LocationType.ROOM })
    }

    @Test
    fun locationTreeEditsAndRollupTotalsOverDescendants() = runBlocking {
        val home = location("My Home")
        val garage = location("Garage")
        // The shelf sits under the garage, so the garage's totals below include its items; the
        // rename gives the Top Shelf breadcrumb checked later.
        val shelfId = repo.createLocation(garage.id, "  Shelf ", LocationType.CONTAINER)
        repo.updateLocation(db.locationDao().getById(shelfId)!!.copy(name = "Top Shelf"))
        // Re-parenting the garage under its own shelf would make a cycle, so it stays in the home.
        repo.updateLocation(garage.copy(parentId = shelfId))
        assertEquals(home.id, db.locationDao().getById(garage.id)!!.parentId)

        val drill = repo.saveManualItem(ItemEntity(name = "Drill", locationId = shelfId, status = ItemStatus.APPROVED, purchasePrice = 100.0, quantity = 2))
        repo.saveManualItem(ItemEntity(name = "Saw", locationId = garage.id, status = ItemStatus.APPROVED, replacementValue = 1500.0))
        repo.saveManualItem(ItemEntity(name = "Unreviewed", locationId = garage.id))

        // Worked numbers for the garage: directItemCount 1 is Saw alone, because Unreviewed is not
        // approved, and totalItemCount 2 adds Drill from the shelf. totalQuantity 3 is Drill's 2
        // plus one for Saw, and totalPurchaseValue 200 is 100 × 2. totalReplacementValue 1700 is
        // Saw's 1500 plus Drill's 200, and highValueCount 1 is Saw.
        val rollups = repo.observeLocationRollups().first().associateBy { it.location.name }
        with(rollups.getValue("Garage")) {
            assertEquals(1, directItemCount)
            assertEquals(2, totalItemCount)
            assertEquals(3, totalQuantity)
            assertEquals(200.0, totalPurchaseValue, 0.001)
            assertEquals(1700.0, totalReplacementValue, 0.001)
            assertEquals(1, highValueCount)
        }
        // The home's total of 2 comes only through its descendants, the garage and the shelf.
        assertEquals(2, rollups.getValue("My Home").totalItemCount)
        assertEquals("My Home › Garage › Top Shelf", rollups.getValue("Top Shelf").breadcrumbPath)

        // Deleting a location keeps its items and clears their locationId.
        repo.deleteLocation(shelfId)
        assertNull(item(drill)!!.locationId)
    }

    // ── Items and attachments ────────────────────────────────────────────────

    @Test
    fun manualItemWithFirstPhotoIsEditedMovedAndDeletedWithItsFiles() = runBlocking {
        val file = photo()
        // The name arrives padded and the currency empty; the saved item is expected to be
        // trimmed, in CAD and high value at 2000.
        val id = repo.saveManualItem(ItemEntity(name = " Camera ", currency = "", replacementValue = 2000.0), file.absolutePath)
        val saved = item(id)!!
        assertEquals("Camera", saved.name)
        assertEquals("CAD", saved.currency)
        assertTrue(saved.isHighValue)
        val attachment = db.mediaAttachmentDao().getByItemId(id).single()
        assertEquals(media.toRelativePath(file), attachment.filePath)
        assertEquals(file.length(), attachment.fileSizeBytes)
        // 64 hex characters make a full 32-byte SHA-256 digest.
        assertEquals(64, attachment.sha256.length)

        repo.updateItem(saved.copy(replacementValue = 20.0))
        assertFalse(item(id)!!.isHighValue)
        val kitchen = location("Kitchen")
        repo.moveItem(id, kitchen.id)
        assertEquals(kitchen.id, item(id)!!.locationId)

        repo.deleteItem(id)
        assertNull(item(id))
        assertTrue(db.mediaAttachmentDao().getAll().isEmpty())
        assertFalse(file.exists())
    }

    @Test
    fun attachmentsAreAddedAndDeletedWithTheirVaultFiles() = runBlocking {
        val id = repo.saveManualItem(ItemEntity(name = "TV"))
        // Created inside the vault, because the file is expected to be gone after
        // deleteAttachment.
        val receipt = media.createMediaFile("receipts", "receipt", "pdf").apply { writeText("%PDF-1.4") }
        val receiptId = repo.addAttachmentToItem(id, AttachmentType.RECEIPT, receipt, "application/pdf", " Store ")
        val photoId = repo.addAttachmentToItem(id, AttachmentType.ITEM_PHOTO, photo(), "image/jpeg")

        val byId = db.mediaAttachmentDao().getByItemId(id).associateBy { it.id }
        // The caption is stored trimmed. The photo, not the receipt, is primary, even though the
        // receipt was added first.
        assertEquals("Store", byId.getValue(receiptId).caption)
        assertFalse(byId.getValue(receiptId).isPrimary)
        assertTrue(byId.getValue(photoId).isPrimary)

        repo.deleteAttachment(receiptId)
        assertFalse(receipt.exists())
        assertEquals(listOf(photoId), db.mediaAttachmentDao().getByItemId(id).map { it.id })
    }

    @Test
    fun scheduledRiderAndWarrantyFlags() = runBlocking {
        val id = repo.saveManualItem(ItemEntity(name = "Ring", purchasePrice = 500.0))
        // A scheduled rider marks the item high value even at a 500 purchase price; clearing the
        // rider drops the flag again.
        repo.setScheduledRider(id, true)
        assertTrue(item(id)!!.isScheduledRider && item(id)!!.isHighValue)
        repo.setScheduledRider(id, false)
        assertFalse(item(id)!!.isScheduledRider || item(id)!!.isHighValue)
        repo.setWarrantyExpiry(id, 1_800_000_000_000L)
        assertEquals(1_800_000_000_000L, item(id)!!.warrantyExpiresAt)
        repo.setWarrantyExpiry(id, null)
        assertNull(item(id)!!.warrantyExpiresAt)
    }

    @Test
    fun highValueRuleIsRecomputedForEveryItem() = runBlocking {
        val dao = db.itemDao()
        // Expected flags at a 1000 threshold: Pair is 600 × 2 = 1200, and Bought equals the
        // threshold. Just under loses its preset flag at 999.99, Rider needs no value, and No
        // quantity still counts its 1200 at quantity 0. The rows go in through the DAO, so only
        // recomputeHighValueFlags sets the flags.
        val expected = mapOf(
            dao.insert(ItemEntity(name = "Pair", replacementValue = 600.0, quantity = 2)) to true,
            dao.insert(ItemEntity(name = "Bought", purchasePrice = 1000.0)) to true,
            dao.insert(ItemEntity(name = "Just under", replacementValue = 999.99, isHighValue = true)) to false,
            dao.insert(ItemEntity(name = "Rider", isScheduledRider = true)) to true,
            dao.insert(ItemEntity(name = "No quantity", replacementValue = 1200.0, quantity = 0)) to true,
        )
        repo.recomputeHighValueFlags(1000.0)
        expected.forEach { (id, flag) -> assertEquals(item(id)!!.name, flag, item(id)!!.isHighValue) }
    }

    @Test
    fun exportFilterPerScope() = runBlocking {
        val garage = location("Garage")
        val shelf = repo.createLocation(garage.id, "Shelf", LocationType.CONTAINER)
        repo.saveManualItem(ItemEntity(name = "TV", locationId = location("Living Room").id, status = ItemStatus.APPROVED, replacementValue = 1500.0))
        repo.saveManualItem(ItemEntity(name = "Drill", locationId = shelf, status = ItemStatus.APPROVED, replacementValue = 100.0))
        repo.saveManualItem(ItemEntity(name = "Ring", status = ItemStatus.APPROVED, isScheduledRider = true))
        repo.saveManualItem(ItemEntity(name = "Pending saw", locationId = garage.id))

        fun names(scope: ExportScope) = runBlocking { repo.getFilteredItemsForExport(scope).map { it.item.name } }
        // Ordered by location path, then name; "My Home › …" sorts before "Unassigned".
        assertEquals(listOf("Drill", "TV", "Ring"), names(ExportScope.EntireHome))
        // A room scope takes descendants too, so the shelf's Drill appears, while the pending saw
        // in the garage does not.
        assertEquals(listOf("Drill"), names(ExportScope.SpecificRoom(garage.id)))
        // TV qualifies on value, and Ring only as a scheduled rider.
        assertEquals(listOf("TV", "Ring"), names(ExportScope.HighValueOnly))
    }

    // ── Review queue ─────────────────────────────────────────────────────────

    @Test
    fun pendingReviewSuggestsDuplicatesAndIsApprovedDiscardedOrMerged() = runBlocking {
        val kitchen = location("Kitchen").id
        val existing = repo.saveManualItem(ItemEntity(name = "Espresso Machine", brand = "Breville", modelNumber = "BES870", locationId = kitchen, status = ItemStatus.APPROVED))
        // Differs from the existing item only in brand case and a hyphen in the model number, yet
        // is expected to be found as its duplicate.
        val lookalike = repo.saveManualItem(ItemEntity(name = "Coffee maker", brand = "breville", modelNumber = "BES-870", locationId = kitchen, aiConfidence = 0.5f))
        // Names its duplicate target directly and carries a photo and a serial number, which the
        // merge later moves over.
        val linked = repo.saveManualItem(ItemEntity(name = "Espresso", serialNumber = "SN-1", aiConfidence = 0.95f, possibleDuplicateOfId = existing), photo().absolutePath)
        val toaster = repo.saveManualItem(ItemEntity(name = "Toaster", locationId = kitchen, aiConfidence = 0.95f))
        val lamp = repo.saveManualItem(ItemEntity(name = "Lamp", aiConfidence = 0.1f))

        val pending = repo.observePendingReviewItemsWithMedia().first().associateBy { it.item.id }
        assertEquals(existing, pending.getValue(lookalike).duplicateTarget?.id)
        assertEquals(existing, pending.getValue(linked).duplicateTarget?.id)
        assertNull(pending.getValue(toaster).duplicateTarget)
        assertEquals(4, repo.observePendingReviewCount().first())

        // Suspected duplicates and low-confidence items stay for review.
        assertEquals(1, repo.approveAllHighConfidence(0.85f))
        // Toaster at 0.95 is the one approved; Linked has the same confidence but is held back by
        // its duplicate link.
        assertEquals(ItemStatus.APPROVED, item(toaster)!!.status)
        repo.approveItem(lamp)
        assertEquals(ItemStatus.APPROVED, item(lamp)!!.status)
        repo.discardPendingItem(lookalike)
        assertNull(item(lookalike))

        // Merging deletes the pending item and moves its serial number and photo attachment to the
        // existing item, which leaves nothing pending.
        repo.mergePendingIntoExisting(linked, existing)
        assertNull(item(linked))
        assertEquals("SN-1", item(existing)!!.serialNumber)
        assertEquals(1, db.mediaAttachmentDao().getByItemId(existing).size)
        assertEquals(0, repo.observePendingReviewCount().first())
    }

    // ── Analysis jobs ────────────────────────────────────────────────────────

    @Test
    fun queuedPhotoScanIsProcessedByTheWorkerIntoPendingItemsWithDuplicateLinks() = runBlocking {
        val kitchen = location("Kitchen").id
        // The AI's serial KSM150 is expected to match this KSM-150 even though this item sits in
        // another room.
        val existing = repo.saveManualItem(ItemEntity(name = "Mixer", serialNumber = "KSM-150", locationId = location("Garage").id, status = ItemStatus.APPROVED))
        serveAi(200, """{"items":[
            {"name":"Stand mixer","category":"Appliances","brand":"KitchenAid","serialNumber":"KSM150","quantity":1,"condition":"GOOD","estimatedReplacementCost":450,"confidenceScore":0.9},
            {"name":"Kettle","category":"Appliances","quantity":1,"condition":"NEW","estimatedReplacementCost":1200,"confidenceScore":0.8}]}""")

        val jobId = repo.enqueueAnalysisJob(kitchen, AnalysisJobType.PHOTO_SCAN, photo().absolutePath)
        assertEquals(JobStatus.QUEUED, db.pendingAnalysisJobDao().getById(jobId)!!.status)
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("vaultlens_analysis_work").get().size)

        // Built and run directly, so the queued job is processed here rather than by scheduled
        // work.
        assertEquals(androidx.work.ListenableWorker.Result.success(), TestListenableWorkerBuilder<AnalysisWorker>(context).build().doWork())
        val job = db.pendingAnalysisJobDao().getById(jobId)!!
        assertEquals(JobStatus.COMPLETED, job.status)
        // Both returned items are counted; Kettle's 1200 estimate makes it high value.
        assertEquals(2, job.itemsDetectedCount)
        val items = db.itemDao().getByStatus(ItemStatus.PENDING_REVIEW).associateBy { it.name }
        assertEquals(existing, items.getValue("Stand mixer").possibleDuplicateOfId)
        assertTrue(items.getValue("Kettle").isHighValue)
        assertTrue(items.values.all { it.locationId == kitchen && it.sourceJobId == jobId })
        assertEquals(AttachmentType.ITEM_PHOTO, db.mediaAttachmentDao().getByItemId(items.getValue("Kettle").id).single().attachmentType)
    }

    @Test
    fun transientFailuresRetryUpToThreeAttemptsThenTheOfflineListRequeuesAndClears() = runBlocking {
        // A 503 counts as transient: the first two attempts requeue the job as Waiting to retry
        // (1/3) and (2/3), and the third marks it FAILED.
        serveAi(503, "busy")
        val jobId = repo.enqueueAnalysisJob(null, AnalysisJobType.PHOTO_SCAN, photo().absolutePath)
        val dao = db.pendingAnalysisJobDao()
        repeat(2) { attempt ->
            assertFalse(repo.processPendingAnalysisJob(jobId))
            assertEquals(JobStatus.QUEUED, dao.getById(jobId)!!.status)
            assertTrue(dao.getById(jobId)!!.errorMessage!!.startsWith("Waiting to retry (${attempt + 1}/3)"))
        }
        assertFalse(repo.processPendingAnalysisJob(jobId))
        assertEquals(JobStatus.FAILED, dao.getById(jobId)!!.status)

        // Retrying puts the failed job back in the queue with its attempt count reset to 0.
        repo.retryFailedJobs()
        val requeued = repo.observeAllJobs().first().single()
        assertEquals(JobStatus.QUEUED, requeued.status)
        assertEquals(0, requeued.attemptCount)
        assertEquals(1, repo.observeActiveJobsCount().first())

        // Marked completed through the DAO, so clearCompletedJobs has a job to remove.
        dao.markCompleted(jobId, 0)
        repo.clearCompletedJobs()
        assertTrue(repo.observeAllJobs().first().isEmpty())
    }

    @Test
    fun jobsFailedForMissingAiConfigAreRequeuedOnceConfigured() = runBlocking {
        // No provider is configured yet, so the first attempt already fails the job.
        val jobId = repo.enqueueAnalysisJob(null, AnalysisJobType.SERIAL_OCR, photo().absolutePath)
        assertFalse(repo.processPendingAnalysisJob(jobId))
        assertEquals(JobStatus.FAILED, db.pendingAnalysisJobDao().getById(jobId)!!.status)

        // Once the server is configured, the one job that failed for missing configuration is
        // requeued.
        serveAi(200, "{}")
        assertEquals(1, repo.retryAiConfigFailedJobs())
        assertEquals(JobStatus.QUEUED, db.pendingAnalysisJobDao().getById(jobId)!!.status)
        repo.deleteJob(jobId)
        assertNull(db.pendingAnalysisJobDao().getById(jobId))
    }
}
