package com.privovik.vaultlens.data

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where view models and managers resume) until [condition] holds. */
internal fun awaitOnMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
