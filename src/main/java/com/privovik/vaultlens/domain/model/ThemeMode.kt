package com.privovik.vaultlens.domain.model

/**
 * Theme preference options for the app.
 */
enum class ThemeMode(val displayName: String) {
    /**
     * SYSTEM follows the device theme rather than forcing light or dark.
     */
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark")
}
