/*
 * File-private callback that calls openAppSettings with the context given at construction.
 */
package com.privovik.vaultlens.ui.permissions

import android.content.Context

private class OpenAppSettingsFallbackAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openAppSettings(context)
    }
}
