/*
 * Sorts primary attachments first; the swapped arguments make true come before false, so a primary
 * a against a plain b returns -1.
 */
package com.privovik.vaultlens.ui.catalog

import com.privovik.vaultlens.data.local.MediaAttachmentEntity

internal class PrimaryFirstComparator : Comparator<MediaAttachmentEntity> {
    override fun compare(a: MediaAttachmentEntity, b: MediaAttachmentEntity): Int =
        compareValues(b.isPrimary, a.isPrimary)
}
