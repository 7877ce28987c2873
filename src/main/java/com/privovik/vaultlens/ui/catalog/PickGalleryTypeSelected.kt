/*
 * Callback for the gallery type menu: it records the chosen attachment type, closes the menu and
 * opens an image picker.
 */
package com.privovik.vaultlens.ui.catalog

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.privovik.vaultlens.domain.model.AttachmentType

class PickGalleryTypeSelected(
    private val pickGalleryImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingImageAttachmentTypeName: MutableState<String?>,
    private val showGalleryTypeMenu: MutableState<Boolean>
) : (AttachmentType) -> Unit {
    override fun invoke(type: AttachmentType) {
        // The type is saved as its enum name before launching, because the picker result delivers
        // only a Uri and needs this value to tag the attachment.
        pendingImageAttachmentTypeName.value = type.name
        showGalleryTypeMenu.value = false
        pickGalleryImageLauncher.launch("image/*")
    }
}
