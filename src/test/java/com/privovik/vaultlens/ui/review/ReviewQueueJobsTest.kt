/*
 * Fills the review queue by running photo scans through the repository's analysis-job pipeline
 * against AiStandIn, then drives the Review tab of MainActivity and checks each item's stored
 * status. Each seed sets one white pixel, so different seeds give different photos while the same
 * seed repeats a photo. detect scans until enough items are pending and discards the rest, and
 * twinAndDuplicate approves one detection and rescans its photo to get a flagged duplicate. status
 * returns null for rows that were discarded or merged away.
 */
package com.privovik.vaultlens.ui.review

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.stubs.AiStandIn
import com.privovik.vaultlens.ui.AppUnderTest
import com.privovik.vaultlens.ui.clickText
import com.privovik.vaultlens.ui.openTab
import com.privovik.vaultlens.ui.waitFor
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The review queue's jobs from MainActivity, on items the AI stand-in detected in photo scans. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ReviewQueueJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule makes AppUnderTest's setup run before the activity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.setUp()).around(compose)

    private val repository get() = AppUnderTest.container.inventoryRepository
    private val items get() = AppUnderTest.container.database.itemDao()

    /** One photo scan through the AI stand-in; returns the items then waiting for review. */
    private suspend fun scan(seed: Int): List<ItemEntity> {
        val prefs = AppUnderTest.container.securePreferences
        // Provider and key are set again on every scan, so each job finds the same AI
        // configuration.
        prefs.setAiProvider(AiProvider.GEMINI)
        prefs.setProviderApiKey(AiProvider.GEMINI, AiStandIn.GEMINI_KEY)
        val photo = AppUnderTest.container.mediaStorageHelper.createCaptureFile()
        // The white pixel sits at (seed % 64, seed % 48): seed 1 gives (1, 1) and seed 50 gives
        // (50, 2).
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(seed % 64, seed % 48, 0xFFFFFF) }
        ImageIO.write(image, "jpg", photo)
        // The job is attached to no item.
        val job = repository.enqueueAnalysisJob(null, AnalysisJobType.PHOTO_SCAN, photo.path)
        // check throws IllegalStateException with the job's stored row as its message when
        // processing reports failure.
        check(repository.processPendingAnalysisJob(job)) { AppUnderTest.container.database.pendingAnalysisJobDao().getById(job).toString() }
        // Returns every pending item, not only those from this scan.
        return items.getByStatus(ItemStatus.PENDING_REVIEW)
    }

    /** Scans until [count] items wait for review, and keeps just those. */
    private fun detect(count: Int, firstSeed: Int = 1): List<ItemEntity> = runBlocking {
        var seed = firstSeed
        // Seeds rise by one per pass; the loop has no limit and ends only once enough items are
        // pending.
        while (scan(seed++).size < count) Unit
        keep(items.getByStatus(ItemStatus.PENDING_REVIEW).take(count))
    }

    /** Approves one detected item, scans the same photo again and keeps the detection flagged as its duplicate. */
    private fun twinAndDuplicate(): Pair<ItemEntity, ItemEntity> = runBlocking {
        // Rescanning seed 1 repeats the approved item's photo, so a detection flagged as its
        // duplicate is expected; first() throws if none is flagged.
        val twin = detect(1).single().also { repository.approveItem(it.id) }
        val duplicate = scan(1).first { it.possibleDuplicateOfId == twin.id }
        twin to keep(listOf(duplicate)).single()
    }

    /**
     * Every pending item not in wanted is discarded; membership uses ItemEntity's equals.
     */
    private suspend fun keep(wanted: List<ItemEntity>): List<ItemEntity> {
        items.getByStatus(ItemStatus.PENDING_REVIEW).filter { it !in wanted }.forEach { repository.discardPendingItem(it.id) }
        return wanted
    }

    /**
     * Null once the row is deleted.
     */
    private fun status(item: ItemEntity) = runBlocking { items.getById(item.id)?.status }

    private fun openReview() {
        compose.openTab("Review")
        compose.onNodeWithText("Review Queue").assertExists()
    }

    @Test
    fun pendingItemsShowConfidenceHighValueDuplicateAndReasoning() {
        // A threshold of 1.0 makes the High Value badge expected on the detection.
        AppUnderTest.container.securePreferences.setHighValueThreshold(1.0)
        val (_, item) = twinAndDuplicate()

        openReview()
        // The percentage is truncated: a confidence of 0.87 shows "AI 87%", and null counts as 0.
        compose.onNodeWithText("AI ${((item.aiConfidence ?: 0f) * 100).toInt()}%", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("High Value", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Potential Duplicate Detected", useUnmergedTree = true).assertExists()
        compose.clickText("AI Reasoning")
        compose.onNodeWithText(item.aiReasoning, useUnmergedTree = true).assertExists()
    }

    @Test
    fun approveOne() {
        val item = detect(1).single()
        openReview()
        compose.clickText("Approve")
        compose.waitFor { status(item) == ItemStatus.APPROVED }
    }

    @Test
    fun discardOne() {
        val item = detect(1).single()
        openReview()
        compose.clickText("Discard")
        compose.waitFor { status(item) == null }
    }

    @Test
    fun editSaveAndApprove() {
        val item = detect(1).single()
        openReview()
        compose.clickText("Edit")
        compose.onNode(hasText("Name") and hasText(item.name)).performTextReplacement("Hall lamp")
        compose.clickText("Save & Approve")
        compose.waitFor { items.getById(item.id)?.let { it.name == "Hall lamp" && it.status == ItemStatus.APPROVED } == true }
    }

    @Test
    fun approveAllTakesItemsAtOrAbove85Percent() {
        // Confidences 0.9, 0.85 and 0.84 with duplicate flags cleared; the button's count of 2
        // shows that 0.85 is included and 0.84 is not.
        val (high, edge, low) = detect(3).zip(listOf(0.9f, 0.85f, 0.84f)) { item, confidence ->
            item.copy(aiConfidence = confidence, possibleDuplicateOfId = null).also { runBlocking { repository.updateItem(it) } }
        }
        openReview()
        compose.clickText("Approve all high-confidence (2)")
        compose.waitFor { status(high) == ItemStatus.APPROVED && status(edge) == ItemStatus.APPROVED }
        assertEquals(ItemStatus.PENDING_REVIEW, status(low))
    }

    @Test
    fun mergeSuggestedDuplicateIntoItsApprovedTwin() {
        val (twin, duplicate) = twinAndDuplicate()
        openReview()
        compose.clickText("Merge into \"${twin.name}\"")
        // The duplicate's row is removed while its twin stays approved.
        compose.waitFor { status(duplicate) == null && status(twin) == ItemStatus.APPROVED }
    }

    @Test
    fun mergeIntoTargetPickedBySearch() {
        val (first, second) = detect(2)
        runBlocking {
            repository.updateItem(first.copy(name = "Garage shelf", status = ItemStatus.APPROVED))
            repository.updateItem(second.copy(name = "Desk chair", status = ItemStatus.APPROVED))
        }
        // Seeds start at 50, so this photo differs from the earlier scans.
        val pending = detect(1, firstSeed = 50).single()
        openReview()
        compose.clickText("Merge")
        // Searching "chair" leaves only Desk chair among the approved targets.
        compose.onNodeWithText("Search approved items").performTextReplacement("chair")
        compose.onNodeWithText("Garage shelf").assertDoesNotExist()
        compose.clickText("Desk chair")
        compose.waitFor { status(pending) == null }
        assertEquals(ItemStatus.APPROVED, status(second))
    }

    @Test
    fun reviewTabBadgeFollowsThePendingCount() {
        val (first, _) = detect(2)
        // The tab badge shows the pending count without the Review tab being open; it drops to 1
        // after one approval.
        compose.onNodeWithText("2", useUnmergedTree = true).assertExists()
        runBlocking { repository.approveItem(first.id) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("1"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2", useUnmergedTree = true).assertDoesNotExist()
    }
}
