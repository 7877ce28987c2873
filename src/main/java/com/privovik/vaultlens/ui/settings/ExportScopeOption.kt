/*
 * Defines three export scope choices, each paired with a readable label string.
 */
package com.privovik.vaultlens.ui.settings

internal enum class ExportScopeOption(val label: String) {
    ENTIRE_HOME("Entire Home"),
    SPECIFIC_ROOM("Specific Room"),
    HIGH_VALUE_ONLY("High-Value Only"),
}
