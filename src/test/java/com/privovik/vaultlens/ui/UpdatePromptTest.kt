/*
 * Starts MainActivity against UpdatePortal and checks the update dialog shown on launch, with its
 * current and new versions. It also follows the Settings path: a manual check that reopens the
 * dialog, then Download update, which must end in an install intent for an APK. One portal serves
 * the whole class, started before and closed after all tests. The rule chain runs trustPortal,
 * then AppUnderTest.setUp, then the compose rule, so the portal's certificate is trusted before
 * the activity starts.
 */
package com.privovik.vaultlens.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.update.UpdatePortal
import com.privovik.vaultlens.stubs.AiStandIn
import java.io.Closeable
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * MainActivity's automatic update check, and the one from Settings, against the portal stand-in
 * (stubs/update-portal.sh), which offers version code 7.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class UpdatePromptTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    /** The trust store the AI stand-in sets up, plus the portal's certificate, before the app builds its HTTP client. */
    private val trustPortal = object : ExternalResource() {
        private lateinit var trust: Closeable

        // Order matters: trust() builds on the trust store properties as they stand, so it must
        // run after AiStandIn.start.
        override fun before() {
            AiStandIn.start()
            trust = portal.trust()
        }

        // Restores the trust store properties as they were before trust().
        override fun after() = trust.close()
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(trustPortal).around(AppUnderTest.setUp()).around(composeRule)

    /**
     * Waits up to 60 seconds because the check goes over HTTPS to the portal; the dialog is
     * recognised by its Download and Install button.
     */
    private fun waitForUpdateDialog() = composeRule.waitUntil(60_000) {
        composeRule.onAllNodesWithText("Download and Install").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startingTheAppOffersTheNewerVersion() {
        waitForUpdateDialog()
        // The portal offers code 7, while this build is code 6.
        composeRule.onNodeWithText("Current: v1.3.0 (code 6) → New: v1.4.0 (code 7)").assertExists()
        composeRule.onNodeWithText("Later").assertExists()
    }

    @Test
    fun settingsChecksForTheUpdateAndDownloadsIt() {
        val app = composeRule.activity.application
        // Granted up front, so the download goes straight to the installer instead of stopping at
        // the permission gate.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitForUpdateDialog()
        // The launch check's dialog is dismissed first so the Settings tab can be reached.
        composeRule.onNodeWithText("Later").performClick()

        composeRule.openTab("Settings")
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Check for updates"))
        composeRule.onNodeWithText("Check for updates").performClick()
        waitForUpdateDialog()
        composeRule.onNodeWithText("Later").performClick()

        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Download update"))
        composeRule.onNodeWithText("Download update").performClick()
        // Polls until an activity with the APK MIME type has been started; peek leaves it in the
        // started-activity queue.
        composeRule.waitFor { shadowOf(app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
    }

    companion object {
        /**
         * Shared by both tests and set in startPortal before any rule runs.
         */
        private lateinit var portal: UpdatePortal

        @BeforeClass
        @JvmStatic
        fun startPortal() {
            portal = UpdatePortal()
        }

        @AfterClass
        @JvmStatic
        fun stopPortal() = portal.close()
    }
}
