/*
 * Drives MainActivity under Robolectric through the catalog and item-detail screens, checking both
 * what the Compose tree shows and the rows the app's database then holds. Each test seeds items
 * through the repository and opens the Catalog tab. It then acts on the UI and polls the item,
 * location or attachment DAO until the expected row appears, changes or disappears. The rule chain
 * builds AppUnderTest before the activity starts, and the @Before step creates the default
 * locations that name lookups such as locationId("Garage") rely on. Small helpers wrap the
 * suspending DAO calls in runBlocking and confine clicks to dialogs where the same label also
 * appears on the screen behind.
 */
package com.privovik.vaultlens.ui.catalog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.domain.model.AiProvider
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.stubs.AiStandIn
import com.privovik.vaultlens.ui.AppUnderTest
import com.privovik.vaultlens.ui.clickText
import com.privovik.vaultlens.ui.openTab
import com.privovik.vaultlens.ui.waitFor
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The catalog's and the item detail's jobs from MainActivity, on the app's own repository and database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class CatalogJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * With outerRule, AppUnderTest.setUp() wraps the compose rule, so its setup runs before the
     * activity launches and its teardown runs after the activity is closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.setUp()).around(compose)

    /**
     * These are getters, so the container is read at each use, after the rule chain has run; a
     * stored initializer would run at construction, before the rules.
     */
    private val repository get() = AppUnderTest.container.inventoryRepository
    private val db get() = AppUnderTest.container.database

    @Before
    fun defaultLocations() = runBlocking { repository.ensureDefaultLocations() }

    /** Saves [items] as approved and opens the catalog. */
    private fun openCatalogWith(vararg items: ItemEntity) = runBlocking {
        // Every item is stored as APPROVED whatever status the argument holds; with no arguments
        // nothing is saved and the catalog opens empty.
        items.forEach { repository.saveManualItem(it.copy(status = ItemStatus.APPROVED)) }
        compose.openTab("Catalog")
    }

    /** Saves [item], opens it from the catalog and returns its id. */
    private fun openItem(item: ItemEntity): Long {
        // Waiting for "Valuation" confirms that the detail screen, not the catalog list, is
        // showing.
        openCatalogWith(item)
        waitForText(item.name)
        compose.clickText(item.name)
        waitForText("Valuation")
        // single() needs exactly one item in the database and throws otherwise, so callers must
        // not seed other items first.
        return runBlocking { db.itemDao().getAll().single().id }
    }

    /**
     * Each poll idles the main looper so posted work, such as new database results, reaches the
     * UI; the wait fails after 10 seconds if no node carries the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Returns null once the row is gone, which the delete tests wait for.
     */
    private fun stored(id: Long) = runBlocking { db.itemDao().getById(id) }

    private fun attachments(id: Long): List<MediaAttachmentEntity> = runBlocking { db.mediaAttachmentDao().getByItemId(id) }

    /**
     * first() throws NoSuchElementException when no location has that name; with duplicate names
     * it takes the first one.
     */
    private fun locationId(name: String) = runBlocking { db.locationDao().getAll().first { it.name == name }.id }

    /**
     * Matching only nodes inside a dialog keeps a confirm button apart from the screen button with
     * the same label; onNode fails if more than one node still matches.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun clickInDialog(text: String) {
        // Invokes the click action directly instead of injecting a touch, then waits for idle so
        // the dialog's result is applied before the next step.
        inDialog(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * A real 32×24 RGB image encoded as JPEG, so anything that decodes the attachment gets valid
     * bytes.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    @Test
    fun browsesTheLocationTreeWithBreadcrumbAndScopeTotals() {
        // The totals count quantity: 800 + 2 × 75 = 950 across both scopes.
        openCatalogWith(
            ItemEntity(name = "TV", locationId = locationId("Living Room"), purchasePrice = 800.0),
            ItemEntity(name = "Drill", locationId = locationId("Garage"), purchasePrice = 75.0, quantity = 2)
        )
        compose.onNodeWithText("2 items · $950.00 replacement · $950.00 purchase").assertExists()
        // Entering My Home then Living Room narrows the scope to one item at 800, and Drill in
        // Garage drops out of the list.
        compose.clickText("My Home")
        compose.onNodeWithText("Kitchen").assertExists()
        compose.clickText("Living Room")
        compose.onNodeWithText("1 items · $800.00 replacement · $800.00 purchase").assertExists()
        compose.onNodeWithText("TV").assertExists()
        compose.onNodeWithText("Drill").assertDoesNotExist()
        // The shell's quick capture starts in the catalog's location.
        compose.onNodeWithText("New capture", useUnmergedTree = true).performClick()
        // The capture sheet shows the scope as a breadcrumb joined with "›".
        inDialog("My Home › Living Room").assertExists()
        compose.onNodeWithContentDescription("Close sheet").performClick()
        compose.clickText("All Locations")
        compose.onNodeWithText("Drill").assertExists()
    }

    @Test
    fun searchesFiltersAndClearsAll() {
        openCatalogWith(
            ItemEntity(name = "TV", category = "Electronics", purchasePrice = 1500.0),
            ItemEntity(name = "Ring", category = "Jewelry", purchasePrice = 400.0, isScheduledRider = true),
            ItemEntity(name = "Drill", category = "Tools", purchasePrice = 80.0, notes = "cordless")
        )
        compose.onNodeWithText("Items (3)").assertExists()
        // Search ignores case and also looks at notes: "CORDLESS" matches only Drill through its
        // notes "cordless".
        compose.onNodeWithText("Search Items").performTextInput("CORDLESS")
        compose.onNodeWithText("Items (1)").assertExists()
        compose.onNodeWithContentDescription("Clear search").performClick()
        // High Value keeps TV at 1500 and Ring through its rider, so 2 items; Drill at 80 is left
        // out.
        compose.clickText("High Value")
        // A scheduled rider counts as high value.
        compose.onNodeWithText("Items (2)").assertExists()
        compose.onNodeWithText("Drill").assertDoesNotExist()
        compose.clickText("Scheduled Riders")
        compose.onNodeWithText("Items (1)").assertExists()
        compose.onNodeWithText("Ring").assertExists()
        // Clearing resets both chips before the category filter is tried alone.
        compose.clickText("Clear All Filters")
        compose.clickText("Tools")
        compose.onNodeWithText("Items (1)").assertExists()
        compose.onNodeWithText("Drill").assertExists()
        compose.clickText("Clear All Filters")
        compose.onNodeWithText("Items (3)").assertExists()
    }

    @Test
    fun addsRenamesAndDeletesALocation() {
        openCatalogWith()
        compose.clickText("My Home")
        compose.clickText("Add Location")
        inDialog("Name").performTextInput("Attic")
        clickInDialog("Save")
        // The new location's parent is My Home because that was the open scope when it was added.
        compose.waitFor { db.locationDao().getAll().any { it.name == "Attic" && it.parentId == locationId("My Home") } }
        compose.clickText("Attic")
        compose.clickText("Rename")
        inDialog("Name").performTextReplacement("Loft")
        clickInDialog("Save")
        compose.waitFor { db.locationDao().getAll().any { it.name == "Loft" } }
        // After the rename the screen stays inside Loft, so Bin A becomes Loft's child.
        compose.clickText("Add Location")
        inDialog("Name").performTextInput("Bin A")
        clickInDialog("Save")
        compose.waitFor { db.locationDao().getAll().any { it.name == "Bin A" && it.parentId == locationId("Loft") } }
        // The item goes straight through the repository, not the UI, and its id is kept for the
        // check after deletion.
        val toolbox = runBlocking {
            repository.saveManualItem(ItemEntity(name = "Toolbox", locationId = locationId("Bin A"), status = ItemStatus.APPROVED, purchasePrice = 40.0))
        }
        // The first "Delete" is the location action on the screen; the second confirms it in the
        // dialog.
        compose.clickText("Delete")
        clickInDialog("Delete")
        // The sub-location goes with it; its item stays, unassigned.
        compose.waitFor { db.locationDao().getAll().none { it.name == "Loft" || it.name == "Bin A" } }
        assertNull(stored(toolbox)!!.locationId)
        // Deleting the active location goes up to its parent.
        compose.onNodeWithText("Kitchen").assertExists()
        compose.clickText("All Locations")
        waitForText("Toolbox")
        // Only the unassigned Toolbox remains: 1 item at 40.
        compose.onNodeWithText("1 items · $40.00 replacement · $40.00 purchase").assertExists()
    }

    @Test
    fun addsAnItemManuallyFromTheEmptyState() {
        openCatalogWith()
        compose.clickText("Add Item Manually")
        // Saving with an empty name is refused and the error shows inside the dialog.
        clickInDialog("Save")
        inDialog("Item name is required").assertExists()
        inDialog("Name").performTextInput("Lamp")
        inDialog("Purchase Price").performTextInput("45")
        clickInDialog("Save")
        compose.waitFor { db.itemDao().getAll().any { it.name == "Lamp" } }
        val lamp = runBlocking { db.itemDao().getAll().single() }
        assertEquals(ItemStatus.APPROVED, lamp.status)
        assertEquals(45.0, lamp.purchasePrice)
        // The item lands in My Home though no location was picked in the dialog.
        assertEquals(locationId("My Home"), lamp.locationId)
        compose.onNodeWithText("Lamp").assertExists()
    }

    @Test
    fun opensAnItem() {
        openItem(ItemEntity(name = "TV", brand = "Sony", purchasePrice = 500.0, locationId = locationId("Living Room")))
        compose.onNodeWithText("Sony").assertExists()
        compose.onNodeWithText("My Home › Living Room").assertExists()
        compose.onNodeWithText("Receipt & Warranty Vault").assertExists()
    }

    /** Runs [block] in a time zone west of UTC, where a picker's UTC day and the local day differ. */
    private fun westOfUtc(block: (ZoneId) -> Unit) {
        val zone = ZoneId.of("America/Toronto")
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            block(zone)
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun editsAnItem() = westOfUtc { zone ->
        val purchased = LocalDate.of(2025, 3, 5).atStartOfDay(zone).toInstant().toEpochMilli()
        val id = openItem(ItemEntity(name = "TV", brand = "Sony", purchaseDateMillis = purchased))
        compose.onNodeWithContentDescription("Edit item").performClick()
        // Dialog fields are found by their current text, so each replacement targets the field
        // that held the old value.
        inDialog("TV").performTextReplacement("OLED TV")
        inDialog("Sony").performTextReplacement("LG")
        // Scrolling first brings the date button into view inside the dialog before it is clicked.
        compose.onNodeWithContentDescription("Pick Purchase Date").performScrollTo().performClick()
        clickInDialog("Wednesday, March 12, 2025")
        clickInDialog("OK")
        clickInDialog("Save")
        compose.waitFor { stored(id)?.name == "OLED TV" }
        assertEquals("LG", stored(id)?.brand)
        // The stored value is local midnight of the chosen day, not the picker's UTC midnight.
        assertEquals(LocalDate.of(2025, 3, 12).atStartOfDay(zone).toInstant().toEpochMilli(), stored(id)?.purchaseDateMillis)
    }

    @Test
    fun movesAnItemToAnotherLocation() {
        val id = openItem(ItemEntity(name = "TV", locationId = locationId("Living Room")))
        // "Move" is the screen action here and the dialog's confirm button below; Garage is picked
        // from the dialog's location list.
        compose.clickText("Move")
        clickInDialog("Garage")
        clickInDialog("Move")
        compose.waitFor { stored(id)?.locationId == locationId("Garage") }
    }

    @Test
    fun deletesAnItemAndReturnsToTheCatalog() {
        val id = openItem(ItemEntity(name = "TV"))
        compose.clickText("Delete")
        clickInDialog("Delete")
        compose.waitFor { stored(id) == null }
        // After deletion the app returns to the catalog, which is now empty.
        compose.onNodeWithText("Items (0)").assertExists()
    }

    @Test
    fun togglesTheScheduledRider() {
        val id = openItem(ItemEntity(name = "Ring", purchasePrice = 300.0))
        // Only one toggleable node may be on screen, or onNode fails.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { stored(id)?.isScheduledRider == true }
        // Turning the rider on also makes the stored item high value.
        assertTrue(stored(id)!!.isHighValue)
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { stored(id)?.isScheduledRider == false }
    }

    @Test
    fun setsWarrantyFromPurchaseDatePicksAnotherDayAndClearsIt() = westOfUtc { zone ->
        val purchased = LocalDate.of(2025, 3, 5).atStartOfDay(zone).toInstant().toEpochMilli()
        val id = openItem(ItemEntity(name = "Fridge", purchaseDateMillis = purchased))
        // One year from purchase gives local midnight on the same day one year after the purchase
        // date.
        compose.clickText("Warranty: 1 Year From Purchase")
        compose.waitFor { stored(id)?.warrantyExpiresAt == LocalDate.of(2026, 3, 5).atStartOfDay(zone).toInstant().toEpochMilli() }
        // The picker works in UTC days; the chosen day is stored as local midnight.
        compose.clickText("Edit expiration")
        clickInDialog("Friday, March 20, 2026")
        clickInDialog("OK")
        compose.waitFor { stored(id)?.warrantyExpiresAt == LocalDate.of(2026, 3, 20).atStartOfDay(zone).toInstant().toEpochMilli() }
        // Clearing sets the stored expiry back to null.
        compose.onNodeWithContentDescription("Clear warranty date").performClick()
        compose.waitFor { stored(id)?.warrantyExpiresAt == null }
    }

    @Test
    fun refreshesThePriceThroughTheAiAndOpensItsSource() {
        val id = openItem(ItemEntity(name = "Blender", brand = "Vitamix", purchasePrice = 400.0))
        // No AI key yet: the failure offers the AI settings, and back returns to the item.
        compose.clickText("Refresh Price")
        // "AI Settings" appears as an action offered with the failure message.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("AI Settings").fetchSemanticsNodes().isNotEmpty() }
        compose.clickText("AI Settings")
        // Refresh Price is gone, which confirms the app left the item screen.
        compose.onNodeWithText("Refresh Price").assertDoesNotExist()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()

        // Points the app at the local server AiStandIn starts, with a model name, so the next
        // refresh can succeed.
        AppUnderTest.container.securePreferences.apply {
            setAiProvider(AiProvider.LOCAL_OLLAMA)
            setLocalBaseUrl(AiStandIn.start().localBaseUrl)
            setProviderModelName(AiProvider.LOCAL_OLLAMA, "llava")
        }
        compose.clickText("Refresh Price")
        // A price source URL is only checked once it is stored; the new replacement value must
        // exceed the 400 purchase price.
        compose.waitFor { stored(id)?.priceSourceUrl != null }
        assertTrue(stored(id)!!.replacementValue!! > 400.0)
        compose.clickText("Open Price Source")
        // Robolectric records the started intent without launching it; the test checks that it
        // views the stored source URL.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(stored(id)!!.priceSourceUrl, opened.dataString)
    }

    @Test
    fun attachesReceiptPhotoImageAndPdfThenOpensSharesAndDeletes() {
        val app = compose.activity.application
        val id = openItem(ItemEntity(name = "Camera"))
        val activity = shadowOf(compose.activity)

        // The camera permission is asked first: refused, a message; granted, the capture starts.
        fun answerCameraRequest(result: Int) {
            // Clicking triggers a permission request that Robolectric records; the result is then
            // delivered to the activity by hand.
            compose.clickText("Scan Receipt")
            val asked = activity.lastRequestedPermission
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        }
        answerCameraRequest(PackageManager.PERMISSION_DENIED)
        waitForText("Camera permission is needed to scan receipts.")
        // The permission is granted in the shadow application as well, so the second answer
        // matches what a permission check returns.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        answerCameraRequest(PackageManager.PERMISSION_GRANTED)
        // The capture intent's EXTRA_OUTPUT URI has a path under "/files/", which maps into
        // filesDir; writing a JPEG there gives the app a decodable photo when the result arrives.
        val capture = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.filesDir, output.path!!.removePrefix("/files/")).writeBytes(jpeg())
        // Delivering RESULT_OK to the pending launcher saves a RECEIPT attachment captioned
        // "Scanned Receipt".
        activity.receiveResult(capture, Activity.RESULT_OK, null)
        compose.waitFor { attachments(id).any { it.attachmentType == AttachmentType.RECEIPT && it.caption == "Scanned Receipt" } }

        val photo = Uri.parse("content://com.example.gallery/photos/7")
        // The shadow resolver returns these JPEG bytes when the app opens this content URI.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg()) }
        compose.clickText("Image")
        compose.clickText("Item Photo")
        // The picker's request is answered with the photo URI as result data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        compose.waitFor { attachments(id).any { it.attachmentType == AttachmentType.ITEM_PHOTO } }

        val pdf = Uri.parse("content://com.android.providers.downloads.documents/document/12")
        // The bytes begin with a PDF header; the stored MIME type must be application/pdf.
        shadowOf(app.contentResolver).registerInputStreamSupplier(pdf) { ByteArrayInputStream("%PDF-1.4".toByteArray()) }
        compose.clickText("PDF")
        compose.clickText("Manual")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(pdf))
        compose.waitFor { attachments(id).any { it.attachmentType == AttachmentType.MANUAL && it.mimeType == "application/pdf" } }

        // A PDF opens in another app; an image opens in the fullscreen viewer.
        compose.onAllNodesWithText("Manual").onFirst().performClick()
        // The started intent carries the viewing intent in EXTRA_INTENT; its action and type are
        // compared together as a pair.
        val viewed = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", viewed.action to viewed.type)
        // onFirst is needed because the label appears more than once on screen.
        compose.onAllNodesWithText("Item Photo").onFirst().performClick()
        compose.onNodeWithContentDescription("Close").performClick()

        // Matches nodes whose parent's text contains "Scanned Receipt", so the share and delete
        // buttons are taken from that row and not from the other two attachments.
        val receiptRow = hasParent(hasText("Scanned Receipt", substring = true))
        compose.onNode(hasContentDescription("Share attachment") and receiptRow).performClick()
        assertEquals("Share Receipt", activity.nextStartedActivity.getStringExtra(Intent.EXTRA_TITLE))

        compose.onNode(hasContentDescription("Delete attachment") and receiptRow).performClick()
        clickInDialog("Delete")
        compose.waitFor { attachments(id).none { it.attachmentType == AttachmentType.RECEIPT } }
        // The photo and the manual remain, so 2 attachments.
        assertEquals(2, attachments(id).size)
    }

    @Test
    fun scanningTheSerialPlateOpensOcrCaptureForThisItem() {
        // Granting the camera first lets Scan Plate go straight to the capture screen.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openItem(ItemEntity(name = "Washer", locationId = locationId("Garage")))
        compose.clickText("Scan Plate")
        // The capture screen names the item it will attach to.
        compose.onNodeWithText("Attach to: Washer").assertExists()
    }
}
