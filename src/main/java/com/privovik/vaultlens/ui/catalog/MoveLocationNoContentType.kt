/*
 * Gives every item a null content type, so all rows share one type.
 */
package com.privovik.vaultlens.ui.catalog

private object MoveLocationNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
