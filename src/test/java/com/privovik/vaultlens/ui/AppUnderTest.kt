package com.privovik.vaultlens.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.stubs.AiStandIn
import com.privovik.vaultlens.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Runs MainActivity as the app starts it, with WorkManager's test executor, the keystore and AI
 * stand-ins, and a fresh database for each test.
 */
internal object AppUnderTest {
    fun setUp(): TestRule = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The test classes load the application lazily, so it is built after this.
                AndroidKeyStoreStandIn.install()
                AiStandIn.start()
                WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
                try {
                    base.evaluate()
                } finally {
                    VaultLensDatabase.closeAndReset()
                    // FileProvider keeps its roots per authority for the JVM, while each test has its own cache dir.
                    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
                }
            }
        }
    }

    val container: AppContainer
        get() = ApplicationProvider.getApplicationContext<VaultLensApplication>().container
}

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Opens a bottom-bar tab by its label. */
internal fun AppRule.openTab(label: String) {
    onNode(hasText(label) and hasClickAction()).performClick()
    waitForIdle()
}

/**
 * Clicks through the node's click action, so a snackbar over it or the screen's edge doesn't matter,
 * once the screen shows the text (a list follows the database a moment after it).
 */
internal fun AppRule.clickText(text: String) {
    waitForText(text)
    onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Waits until the screen shows a node that [matcher] matches, idling the main looper that the view models resume on. */
internal fun AppRule.waitForNode(matcher: SemanticsMatcher) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

internal fun AppRule.waitForText(text: String) = waitForNode(hasText(text))

/** Waits, on the test thread, until a suspending condition on the app's data holds. */
internal fun AppRule.waitFor(condition: suspend () -> Boolean) = waitUntil(30_000) {
    // The view models resume on the main looper between their database calls.
    shadowOf(Looper.getMainLooper()).idle()
    runBlocking { condition() }
}
