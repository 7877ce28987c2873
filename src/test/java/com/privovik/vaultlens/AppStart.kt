package com.privovik.vaultlens

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.privovik.vaultlens.stubs.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.junit.runners.model.Statement
import java.io.File

/**
 * The README's start command, not a test (surefire's default includes skip it): starts MainActivity
 * under Robolectric with the keystore stand-in, prints the texts of the first screen and saves a
 * screenshot to target/app-start.png where Robolectric's native graphics load.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app = createAndroidComposeRule<MainActivity>()

    /** The host's part: the keystore stand-in and WorkManager, whose start-up provider Robolectric doesn't run. */
    private val host = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                AndroidKeyStoreStandIn.install()
                WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    @Test
    fun start() {
        app.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::walk)
        }
        walk(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("VaultLens first screen:\n" + texts.joinToString("\n") { "  $it" })
        val shot = File("target/app-start.png")
        runCatching {
            shot.outputStream().use { app.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screenshot: ${shot.absolutePath}") }
            .onFailure { println("No screenshot here (native graphics did not load): $it") }
    }
}
