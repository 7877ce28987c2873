/*
 * Stateless function object that maps each permission string to a label through
 * labelForPermission.
 */
package com.privovik.vaultlens.ui.permissions

internal object PermissionLabelFormatter : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = labelForPermission(it)
}
