package com.privovik.vaultlens.ui.dashboard

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; a null result means the item has no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
