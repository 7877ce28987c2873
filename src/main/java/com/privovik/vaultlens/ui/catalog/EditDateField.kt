/*
 * Selects which of two date fields, purchase date or warranty expiry, is being edited.
 */
package com.privovik.vaultlens.ui.catalog

internal enum class EditDateField {
    PURCHASE_DATE, WARRANTY_EXPIRY
}
