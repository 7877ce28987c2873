package com.privovik.vaultlens.data.backup

import android.util.Log

/**
 * Log sink for backup and restore events; entries go to Logcat under the caller's tag.
 */
internal object AppLogStore {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
