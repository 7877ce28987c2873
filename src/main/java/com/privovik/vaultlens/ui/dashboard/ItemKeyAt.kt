package com.privovik.vaultlens.ui.dashboard

// Maps a list index to the key of the item at that index.
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws; the list is held by reference, not copied.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
