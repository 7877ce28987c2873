/*
 * Supplies the room item's location path as a sort key, lowercased so ordering ignores case.
 */
package com.privovik.vaultlens.data.export

import com.privovik.vaultlens.domain.model.ItemWithMedia
import java.util.Locale

internal object RoomItemLocationKey : (ItemWithMedia) -> Comparable<*> {
    /**
     * Locale.US keeps the lowercasing independent of the device's locale.
     */
    override fun invoke(item: ItemWithMedia): Comparable<*> = item.locationPath.lowercase(Locale.US)
}
