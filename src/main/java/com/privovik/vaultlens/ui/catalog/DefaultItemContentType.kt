package com.privovik.vaultlens.ui.catalog

/**
 * Default content type for list items: none.
 */
object DefaultItemContentType : (Any) -> Nothing? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
