/*
 * Drives MainActivity under Robolectric through the app shell. It covers the bottom bar and its
 * Review badge, and dashboard totals and room cards built from database rows. It follows those
 * cards into a filtered catalog, and checks that a price refresh is queued only once an AI key is
 * set. It also covers the offline queue's retry and clear actions, and manual add with its name
 * check. AppUnderTest.setUp is the outer rule, so its setup runs before the compose rule launches
 * the activity. Each test seeds data through the container's database or repository, then reads
 * the screen.
 */
package com.privovik.vaultlens.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.repository.InventoryRepository
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.JobStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell's jobs (issue 6): start, dashboard, offline queue and manual add, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class AppShellTest {
    /**
     * Not annotated itself; it takes effect only through the rule chain below, inside
     * AppUnderTest.setUp.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: the outer rule's setup runs before the compose rule starts MainActivity, and
     * its teardown runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.setUp()).around(compose)

    /**
     * Read on each access, since it belongs to the application Robolectric provides for the
     * current test.
     */
    private val container get() = AppUnderTest.container
    private val db get() = container.database

    /**
     * Runs inside the rules, after the app has started, and creates the rooms the tests use, such
     * as Living Room and Kitchen; the dashboard test expects five locations in all.
     */
    @Before
    fun defaultLocations() = runBlocking { container.inventoryRepository.ensureDefaultLocations() }

    /**
     * Finds the room by name, so first throws NoSuchElementException if the default locations lack
     * it. Items are saved as APPROVED, so they count towards the dashboard figures the tests
     * check.
     */
    private fun saveApproved(name: String, room: String, replacementValue: Double) = runBlocking {
        val locationId = db.locationDao().getAll().first { it.name == room }.id
        container.inventoryRepository.saveManualItem(
            ItemEntity(name = name, locationId = locationId, status = ItemStatus.APPROVED, replacementValue = replacementValue)
        )
    }

    /**
     * Polls for up to 10 seconds over the unmerged tree, so text inside merged nodes such as the
     * badge can be found; substring matches part of a node's text.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matching the label together with a click action picks the tab itself rather than other text
     * with the same words.
     */
    private fun assertTabSelected(label: String) = compose.onNode(hasText(label) and hasClickAction()).assertIsSelected()

    @Test
    fun startsOnDashboardWithBottomBarReviewCountAndCaptureButton() {
        // Inserted with no status, this item is expected to count as awaiting review, so the badge
        // reads 1.
        runBlocking { db.itemDao().insert(ItemEntity(name = "Unreviewed lamp")) }

        assertTabSelected("Dashboard")
        listOf("Catalog", "Review", "Settings").forEach { compose.onNode(hasText(it) and hasClickAction()).assertExists() }
        compose.onNodeWithText("New capture", useUnmergedTree = true).assertExists()
        // The Review tab's badge carries the pending-review count.
        waitForText("Review (1)")
        // The badge's bare number exists as its own node, apart from the tab's merged label.
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists()
    }

    @Test
    fun dashboardShowsTotalsHighValueAndRoomsFromTheDatabase() {
        saveApproved("Television", "Living Room", 1_500.0)
        saveApproved("Blender", "Kitchen", 200.0)

        // 1_500 + 200 = 1_700, formatted in CAD as the dashboard total is expected to show it.
        waitForText(Formatters.formatCurrency(1_700.0, "CAD"))
        compose.onNodeWithText("2 items · 2 units").assertExists()
        // Only the 1_500 television counts, so the high-value threshold lies above 200 and at or
        // below 1_500.
        compose.onNodeWithText("1 at or above", substring = true).assertExists()
        compose.onNodeWithText("5 total locations in vault").assertExists()
        // Kitchen may sit below the visible area, so the scrollable container is scrolled to it
        // first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Kitchen"))
        compose.onNodeWithText("Kitchen").assertExists()
    }

    @Test
    fun roomAndHighValueCardOpenTheFilteredCatalog() {
        saveApproved("Television", "Living Room", 1_500.0)
        saveApproved("Blender", "Kitchen", 200.0)

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Kitchen"))
        compose.onNodeWithText("Kitchen").performClick()
        waitForText("Blender")
        assertTabSelected("Catalog")
        // The room filter must leave the Living Room television out of the catalog.
        assertTrue(compose.onAllNodesWithText("Television").fetchSemanticsNodes().isEmpty())

        compose.openTab("Dashboard")
        waitForText("High-Value Items")
        compose.onNodeWithText("High-Value Items", substring = true).performClick()
        waitForText("Television")
        // The High Value chip is selected, and the cheaper blender is filtered out.
        compose.onNode(hasText("High Value") and isSelected()).assertExists()
        assertTrue(compose.onAllNodesWithText("Blender").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun refreshAllPricesQueuesThePriceJobOnceAiIsConfigured() {
        val workManager = WorkManager.getInstance(compose.activity)
        // Looks up the unique work by name and blocks on the returned future.
        fun priceWork() = workManager.getWorkInfosForUniqueWork(InventoryRepository.REFRESH_ALL_PRICES_WORK_NAME).get()

        compose.onNodeWithText("Refresh Prices").performClick()
        // With no AI key set, the settings' missingAiConfigMessage is shown and nothing is queued.
        waitForText(container.securePreferences.settings.value.missingAiConfigMessage)
        assertTrue(priceWork().isEmpty())

        container.securePreferences.setGeminiApiKey("test-key")
        compose.onNodeWithText("Refresh Prices").performClick()
        // Work is enqueued asynchronously after the click, so the check polls instead of reading
        // once.
        compose.waitFor { priceWork().isNotEmpty() }
    }

    @Test
    fun queuePillOpensTheQueueWhichRetriesFailedAndClearsCompletedJobs() {
        val jobs = db.pendingAnalysisJobDao()
        // The block's last insert supplies the value, so failedId is the failed job's row id.
        val failedId = runBlocking {
            jobs.insert(PendingAnalysisJobEntity(jobType = AnalysisJobType.PHOTO_SCAN, status = JobStatus.COMPLETED))
            jobs.insert(PendingAnalysisJobEntity(jobType = AnalysisJobType.VIDEO_WALKTHROUGH, status = JobStatus.FAILED, errorMessage = "Upload timed out"))
        }

        // The pill reads "Online" or "Offline", then the jobs needing attention.
        waitForText("line · 1", substring = true)
        compose.onNodeWithText("line · 1", substring = true).performClick()
        waitForText("Offline Queue")
        compose.onNodeWithText("Upload timed out", substring = true).assertExists()
        compose.onNodeWithText("Failed").assertExists()
        compose.onNodeWithText("Completed").assertExists()

        compose.onNodeWithText("Retry Failed").performClick()
        // Retry returns the failed job to QUEUED in place, keeping its id.
        compose.waitFor { jobs.getById(failedId)?.status == JobStatus.QUEUED }
        compose.onNodeWithText("Clear Completed").performClick()
        compose.waitFor { jobs.getAll().none { it.status == JobStatus.COMPLETED } }
        // After clearing, only the retried job remains.
        assertEquals(listOf(failedId), runBlocking { jobs.getAll() }.map { it.id })
    }

    @Test
    fun manualAddFromTheShellSavesAnItemAndRefusesAnEmptyName() {
        compose.onNodeWithText("New capture", useUnmergedTree = true).performClick()
        waitForText("Add Item Manually")
        compose.onNodeWithText("Add Item Manually").performClick()
        waitForText("Add Inventory Item")

        // Saving with an empty name must show the error and write no item.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitForText("Item name is required")
        assertTrue(runBlocking { db.itemDao().getAll() }.isEmpty())

        // The Name field is found by its label and its text-input action.
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Espresso machine")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitForText("Item added")
        assertEquals(listOf("Espresso machine"), runBlocking { db.itemDao().getAll() }.map { it.name })
    }
}
