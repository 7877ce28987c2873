/*
 * Callback object that calls openAppSettings with the context it captured.
 */
package com.privovik.vaultlens.ui.permissions

import android.content.Context

internal class OpenAppSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openAppSettings(context)
    }
}
