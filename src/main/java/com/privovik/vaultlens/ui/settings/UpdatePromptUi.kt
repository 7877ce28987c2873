/*
 * Carries an available update's version code, name, APK address and release notes.
 */
package com.privovik.vaultlens.ui.settings

data class UpdatePromptUi(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String
)
