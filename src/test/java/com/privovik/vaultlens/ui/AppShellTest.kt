package com.privovik.vaultlens.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell's jobs (issue 6), each from MainActivity on the app's real container and database. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    /** WorkManager's content provider doesn't run under Robolectric; it is set up before the activity starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            WorkManagerTestInitHelper.initializeTestWorkManager(
                ApplicationProvider.getApplicationContext(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
        }
    }).around(composeRule)

    @After
    fun tearDown() {
        VaultLensDatabase.closeAndReset()
    }

    @Test
    fun startsOnDashboardWithBottomBarAndCaptureButton() {
        composeRule.onNodeWithText("Dashboard").assertIsSelected()
        composeRule.onNodeWithText("Catalog").assertExists()
        composeRule.onNodeWithText("Review").assertExists()
        composeRule.onNodeWithText("Settings").assertExists()
        composeRule.onNodeWithText("New capture", useUnmergedTree = true).assertExists()
    }
}
