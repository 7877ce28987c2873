/*
 * Exercises the capture flows reached from MainActivity's New capture sheet. These are opening
 * each mode with a picked location, the camera permission gate with its Settings fallback, and the
 * handlers behind the shutter. The shutter fails here, so those handlers are called directly with
 * real files. Each flow then checks the PendingAnalysisJobEntity rows the repository holds. These
 * are a photo scan, a video walkthrough, and a serial-plate OCR job either linked to an approved
 * item or kept for review, all aimed at the Garage location found in setUp. WorkManager is set up
 * for testing before each test, and the database singleton is reset after it.
 */
package com.privovik.vaultlens.ui.capture

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.Settings
import androidx.camera.video.VideoRecordEvent
import androidx.camera.video.recordFinalizeEvent
import androidx.camera.video.recordStartEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.ui.theme.VaultLensTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The capture jobs, from MainActivity; the camera is absent, so each screen reports it, and the shutter's results start from real files. */
@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<VaultLensApplication>()
    private val container get() = app.container
    /**
     * Set in setUp and stays 0 until then.
     */
    private var garageId = 0L

    @Before
    fun setUp() {
        // Initialised for each test before any code that enqueues work runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        runBlocking {
            container.inventoryRepository.ensureDefaultLocations()
            // Waits for the first non-empty rollup emission, then picks Garage; first throws if
            // the defaults lack it.
            garageId = container.inventoryRepository.observeLocationRollups().first { it.isNotEmpty() }
                .first { it.location.name == "Garage" }.location.id
        }
    }

    @After
    fun closeDatabase() = VaultLensDatabase.closeAndReset()

    /**
     * Every path goes through the location picker and chooses Garage before the mode; onLast takes
     * the last of the nodes carrying that label.
     */
    private fun openSheet(mode: String) {
        compose.onNodeWithText("New capture", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Unassigned Location").performClick()
        compose.onAllNodesWithText("My Home › Garage").onLast().performClick()
        compose.onNodeWithText(mode).performClick()
    }

    /**
     * Grants the permissions on the shadow application, so the gate is passed without a prompt.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * A snapshot of the job list's first emission, not a live view.
     */
    private fun jobs(): List<PendingAnalysisJobEntity> = runBlocking { container.inventoryRepository.observeAllJobs().first() }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as JPEG at quality 90 and returns the file
     * for chaining.
     */
    private fun writeJpeg(file: File, width: Int, height: Int) = file.apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun sheetOpensEachModeAndManualEntryWithThePickedLocation() {
        // Both permissions are granted, so each mode opens straight to its camera screen.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        for (mode in listOf("Video Walkthrough", "Photo Scan", "Serial Plate OCR")) {
            openSheet(mode)
            compose.onNodeWithText(mode).assertIsDisplayed()
            compose.onNodeWithText("Camera unavailable", substring = true).assertIsDisplayed()
            // Back returns to the shell so the next openSheet starts from there.
            compose.onNodeWithContentDescription("Back").performClick()
        }
        openSheet("Add Item Manually")
        compose.onNodeWithText("Add Inventory Item").assertIsDisplayed()
        // The manual form must keep the location picked in the sheet.
        compose.onNodeWithText("My Home › Garage").assertIsDisplayed()
    }

    @Test
    fun permissionGateAsksAndOnDenialOffersAppSettings() {
        // No permission is granted yet, so the gate appears instead of the camera screen.
        openSheet("Photo Scan")
        compose.onNodeWithText("Required for capture").assertIsDisplayed()
        compose.onNodeWithText("Grant Access").performClick()
        // Photo Scan asks for the camera alone.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The denial is fed back by hand on the UI thread, through the activity's result callback.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // This denial is treated as permanent, so the screen offers the Settings route.
        compose.onNodeWithText("denied permanently", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Open Settings").performScrollTo().performClick()
        compose.waitForIdle()
        val settingsIntent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsIntent.action)
        assertEquals("package:${app.packageName}", settingsIntent.dataString)
        // Granted in Settings: the screen opens on return.
        grant(Manifest.permission.CAMERA)
        // Moving through STARTED to RESUMED mimics coming back from Settings; the camera screen
        // must now open.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Capture").assertIsDisplayed()
        // The microphone was never asked itself, so it gets its prompt; refused for good, it goes to Settings too.
        compose.onNodeWithContentDescription("Back").performClick()
        openSheet("Video Walkthrough")
        compose.onNodeWithText("Grant Access").performScrollTo().performClick()
        val micRequest = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in micRequest.requestedPermissions)
        // Grants the camera and denies every other permission in the request, so only the
        // microphone is refused.
        val results = micRequest.requestedPermissions.map { if (it == Manifest.permission.CAMERA) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(micRequest.requestCode, micRequest.requestedPermissions, results.toIntArray()) }
        compose.onNodeWithText("denied permanently", substring = true).assertIsDisplayed()
    }

    @Test
    fun capturedPhotoIsQueuedAsPhotoScanJob() {
        grant(Manifest.permission.CAMERA)
        openSheet("Photo Scan")
        // The shutter fails with no camera, so the success path is driven through handleImageSaved
        // below.
        compose.onNodeWithText("Capture").performClick()
        compose.onNodeWithText("Capture failed", substring = true).assertIsDisplayed()

        val photo = writeJpeg(container.mediaStorageHelper.createCaptureFile(), 640, 480)
        val count = mutableIntStateOf(0)
        val lastPath = mutableStateOf("")
        // Unconfined runs the handler on this thread until it first suspends; count and lastPath
        // are the states the handler updates.
        CoroutineScope(Dispatchers.Unconfined).launch { handleImageSaved(container, photo, garageId, SnackbarHostState(), count, lastPath) }
        // count reaching 1 marks the photo as handled.
        compose.waitUntil(5_000) { count.intValue == 1 }
        // Jobs store the media path relative to media storage, so the absolute file path is
        // converted before the lookup.
        val job = jobs().single { it.mediaFilePath == container.mediaStorageHelper.toRelativePath(photo) }
        assertEquals(AnalysisJobType.PHOTO_SCAN, job.jobType)
        assertEquals(garageId, job.targetLocationId)
        assertTrue(container.mediaStorageHelper.resolveFile(lastPath.value).exists())
        // A non-empty list under this unique work name shows analysis was scheduled.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("vaultlens_analysis_work").get().isNotEmpty())
    }

    @Test
    fun recordedWalkthroughIsSavedAndQueuedAndAFailedOneDeleted() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        openSheet("Video Walkthrough")
        // Record stays disabled while no camera is bound.
        compose.onNodeWithText("Record").assertIsNotEnabled()

        val isRecording = mutableStateOf(false)
        val savedPath = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val savedDuration = mutableLongStateOf(0L)
        // A new consumer is built per event, but all share the same state objects, so the test can
        // read the results across events.
        fun consumer(file: File) = VideoRecordEventConsumer(
            CoroutineScope(Dispatchers.Unconfined), isRecording, mutableLongStateOf(0L), mutableLongStateOf(0L), savedPath, error,
            file, mutableStateOf(false), container, null, SnackbarHostState(), mutableLongStateOf(0L), mutableStateOf(false),
            garageId, savedDuration,
        )
        // A non-empty file at the path the events name.
        val video = container.mediaStorageHelper.createMediaFile("videos", "walkthrough", "mp4").apply { writeBytes(ByteArray(4096)) }
        // Both events run on the UI thread; isRecording is checked after the start event and
        // before the finalize.
        compose.runOnUiThread {
            consumer(video).accept(recordStartEvent(video))
            assertTrue(isRecording.value)
            // Finalizes with a 65_000 ms duration, which must come back in savedDuration.
            consumer(video).accept(recordFinalizeEvent(video, 65_000L))
        }
        // Saving and queuing finish asynchronously, and savedPath is set once they are done.
        compose.waitUntil(5_000) { savedPath.value != null }
        assertFalse(isRecording.value)
        assertEquals(65_000L, savedDuration.longValue)
        // savedPath holds the same relative path the job records.
        val job = jobs().single { it.mediaFilePath == savedPath.value }
        assertEquals(AnalysisJobType.VIDEO_WALKTHROUGH, job.jobType)
        assertEquals(garageId, job.targetLocationId)

        val broken = container.mediaStorageHelper.createMediaFile("videos", "walkthrough", "mp4").apply { writeBytes(ByteArray(16)) }
        // An ERROR_ENCODING_FAILED finalize: the file must be deleted, an error set and no job
        // queued. All of this is checked right after, without waiting.
        compose.runOnUiThread { consumer(broken).accept(recordFinalizeEvent(broken, 1_000L, VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED)) }
        assertFalse(broken.exists())
        assertNotNull(error.value)
        assertTrue(jobs().none { it.mediaFilePath == container.mediaStorageHelper.toRelativePath(broken) })
    }

    @Test
    fun plateIsCroppedRecroppedAndQueuedLinkedOrForReview() {
        // The last expression of runBlocking is the drill's save, so drillId is its id. The
        // espresso machine has no brand or location.
        val drillId = runBlocking {
            container.inventoryRepository.saveManualItem(ItemEntity(name = "Espresso Machine", status = ItemStatus.APPROVED))
            container.inventoryRepository.saveManualItem(
                ItemEntity(name = "Cordless Drill", brand = "DeWalt", locationId = garageId, status = ItemStatus.APPROVED),
            )
        }
        grant(Manifest.permission.CAMERA)
        openSheet("Serial Plate OCR")
        compose.onNodeWithText("Capture Plate").assertIsDisplayed()

        // What follows the shutter: the frame is cropped to the guide box and the raw file dropped.
        val capturedPlate = mutableStateOf<CapturedPlatePreview?>(null)
        fun capture(): CapturedPlatePreview {
            // A 1000×500 raw frame; cropping it to the guide box must give 840×130, as checked
            // below.
            val raw = writeJpeg(File(app.cacheDir, "raw.jpg"), 1000, 500)
            // Run to completion here; it must delete the raw file and put the crop into
            // capturedPlate.
            runBlocking { handleSavedImage(container, raw, mutableStateOf(true), capturedPlate, SnackbarHostState()) }
            assertFalse(raw.exists())
            return capturedPlate.value!!
        }
        val first = capture()
        val bounds = BitmapFactory.decodeFile(first.croppedFile.path)
        assertEquals(840 to 130, bounds.width to bounds.height)

        // The preview card and the picker, joined as the OCR screen joins them.
        val targetId = mutableStateOf<Long?>(null)
        val showPicker = mutableStateOf(false)
        val banner = mutableStateOf("")
        compose.runOnUiThread {
            // Replaces the activity's content with just the preview card and the picker, wired to
            // the states the test reads.
            compose.activity.setContent {
                VaultLensTheme {
                    // remember keeps one flow across recompositions; the list is empty until the
                    // repository emits.
                    val approved = remember { container.inventoryRepository.observeApprovedItemsWithMedia() }.collectAsState(emptyList())
                    val scope = rememberCoroutineScope()
                    capturedPlate.value?.let { plate ->
                        Column {
                            SerialOcrCaptureCardContent(
                                LocalContext.current, plate, container, capturedPlate, targetId,
                                approved.value.find { it.item.id == targetId.value }, showPicker, mutableStateOf(false),
                                scope, garageId, approved, SnackbarHostState(), banner,
                            )
                        }
                    }
                    // Picking an item sets targetId and closes the sheet; the card then finds that
                    // item among the approved ones.
                    if (showPicker.value) ExistingItemPickerSheet(approved.value, showPicker) { targetId.value = it.item.id; showPicker.value = false }
                }
            }
        }
        // Re-crop deletes the cropped file and clears the preview, so the next capture starts
        // over.
        compose.onNodeWithText("Re-crop").performClick()
        assertFalse(first.croppedFile.exists())
        assertNull(capturedPlate.value)

        val second = capture()
        compose.onNodeWithText("Attach to Approved Item").performClick()
        compose.onNodeWithText("Espresso Machine").assertExists()
        // Searching by brand keeps the DeWalt drill and hides the espresso machine, which has no
        // brand.
        compose.onNodeWithText("Search items").performTextInput("dewalt")
        compose.onNodeWithText("Espresso Machine").assertDoesNotExist()
        compose.onNodeWithText("Cordless Drill").performClick()
        // Queues an OCR job targeting the drill, then the preview clears.
        compose.onNodeWithText("Queue OCR for This Item").performClick()
        compose.waitUntil(5_000) { capturedPlate.value == null }
        val linked = jobs().single { it.mediaFilePath == second.relativePath }
        assertEquals(AnalysisJobType.SERIAL_OCR, linked.jobType)
        assertEquals(drillId, linked.targetItemId)

        // With no target, the card offers saving the crop for review instead.
        targetId.value = null
        val third = capture()
        compose.onNodeWithText("Save Crop For Review").performClick()
        compose.waitUntil(5_000) { capturedPlate.value == null }
        // Without a target item, the job carries only the Garage location.
        val forReview = jobs().single { it.mediaFilePath == third.relativePath }
        assertNull(forReview.targetItemId)
        assertEquals(garageId, forReview.targetLocationId)
        assertEquals("Plate saved for review", banner.value)
    }
}
