/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.privovik.vaultlens.ui.review

internal object MergeTargetNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
