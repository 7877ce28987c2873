/*
 * Supplies the item's name lowercased with Locale.US as a case-insensitive sort key.
 */
package com.privovik.vaultlens.data.export

import com.privovik.vaultlens.domain.model.ItemWithMedia
import java.util.Locale

internal object RoomItemNameKey : (ItemWithMedia) -> Comparable<*> {
    override fun invoke(item: ItemWithMedia): Comparable<*> = item.item.name.lowercase(Locale.US)
}
