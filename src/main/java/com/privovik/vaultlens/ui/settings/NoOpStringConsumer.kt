/*
 * Accepts any string and discards it, for handlers that must exist.
 */
package com.privovik.vaultlens.ui.settings

private object NoOpStringConsumer : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
