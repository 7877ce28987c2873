package com.privovik.vaultlens.ui

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.MainActivity
import com.privovik.vaultlens.VaultLensApplication
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.stubs.AiStandIn
import com.privovik.vaultlens.stubs.AndroidKeyStoreStandIn
import java.util.concurrent.atomic.AtomicInteger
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
                ArchTaskExecutor.getInstance().setDelegate(RoomWorkIdling)
                IdlingRegistry.getInstance().register(RoomWorkIdling)
                try {
                    base.evaluate()
                } finally {
                    IdlingRegistry.getInstance().unregister(RoomWorkIdling)
                    ArchTaskExecutor.getInstance().setDelegate(null)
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

/**
 * Room's queries and invalidations run on the arch disk-IO executor; while any runs, Compose's idle
 * waits keep waiting, so a screen that follows the database has caught up when a test reads it.
 */
private object RoomWorkIdling : DefaultTaskExecutor(), IdlingResource {
    private val running = AtomicInteger()

    @Volatile
    private var onIdle: IdlingResource.ResourceCallback? = null

    override fun executeOnDiskIO(runnable: Runnable) {
        running.incrementAndGet()
        super.executeOnDiskIO {
            try {
                runnable.run()
            } finally {
                if (running.decrementAndGet() == 0) onIdle?.onTransitionToIdle()
            }
        }
    }

    override fun getName() = "Room disk IO"

    override fun isIdleNow() = running.get() == 0

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {
        onIdle = callback
    }
}

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Opens a bottom-bar tab by its label. */
internal fun AppRule.openTab(label: String) {
    onNode(hasText(label) and hasClickAction()).performClick()
    waitForIdle()
}

/** Clicks through the node's click action, so a snackbar over it or the screen's edge doesn't matter. */
internal fun AppRule.clickText(text: String) {
    onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Waits, on the test thread, until a suspending condition on the app's data holds. */
internal fun AppRule.waitFor(condition: suspend () -> Boolean) = waitUntil(30_000) {
    // The view models resume on the main looper between their database calls.
    shadowOf(Looper.getMainLooper()).idle()
    runBlocking { condition() }
}
