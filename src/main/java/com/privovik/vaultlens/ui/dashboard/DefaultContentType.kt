package com.privovik.vaultlens.ui.dashboard

// Default content type for list items: none.
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Null puts every item in one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
