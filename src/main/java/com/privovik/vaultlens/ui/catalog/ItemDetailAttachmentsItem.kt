/*
 * Builds the attachment section of an item's detail list by passing item data, UI state and
 * activity-result launchers into ReceiptWarrantyVaultCard as values and callbacks. Most callbacks
 * only flip MutableState flags or start a launcher. For gallery and PDF picks, the chosen
 * attachment type's name is written to its pending state before the picker launches. Opening an
 * attachment goes through openAttachment, which splits images from other files by MIME type.
 */
package com.privovik.vaultlens.ui.catalog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.ui.components.ShareUtils

// LazyColumn attachment section: wires camera, gallery, PDF, warranty, and file actions into the receipt card.
internal class ItemDetailAttachmentsItem(
    val item: ItemEntity,
    val entry: ItemWithMedia,
    val container: AppContainer,
    val state: State<ItemDetailUiState>,
    val showGalleryTypeMenu: MutableState<Boolean>,
    val showPdfTypeMenu: MutableState<Boolean>,
    val showWarrantyDatePicker: MutableState<Boolean>,
    val viewModel: ItemDetailViewModel,
    val context: Context,
    val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    val pendingCameraReceiptPath: MutableState<String?>,
    val pickGalleryImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val pendingImageAttachmentTypeName: MutableState<String?>,
    val pickPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    val pendingPdfAttachmentTypeName: MutableState<String?>,
    val fullscreenAttachment: MutableState<MediaAttachmentEntity?>,
    val pendingDeleteAttachment: MutableState<MediaAttachmentEntity?>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block, such as an item { } of a LazyColumn.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Reading state.value and the two menu flags here, during composition, makes the card
        // recompose when they change. The gallery and PDF callbacks close their own menu after a
        // type is picked and record the type as its enum name string.
        ReceiptWarrantyVaultCard(
            item = item,
            attachments = entry.attachments,
            isAttachingMedia = state.value.isAttachingMedia,
            container = container,
            showGalleryTypeMenu = showGalleryTypeMenu.value,
            showPdfTypeMenu = showPdfTypeMenu.value,
            onGalleryTypeMenuChange = { showGalleryTypeMenu.value = it },
            onPdfTypeMenuChange = { showPdfTypeMenu.value = it },
            showWarrantyDatePicker = { showWarrantyDatePicker.value = true },
            onClearWarrantyDate = ClearWarrantyExpiry(viewModel),
            onSetWarrantyFromPurchase = { viewModel.setWarrantyStartFromPurchase() },
            onTakeReceiptPhoto = {
                // Ask for the camera permission first; otherwise capture straight into app storage.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // The permission is already granted, so capture starts right away, with the
                    // pending receipt path state handed to the capture helper.
                    launchReceiptCameraCapture(container, context, takePictureLauncher, pendingCameraReceiptPath)
                } else {
                    // Without the permission this tap only asks for it; no capture starts from
                    // this branch.
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            onAttachGalleryImage = { type ->
                pendingImageAttachmentTypeName.value = type.name
                showGalleryTypeMenu.value = false
                pickGalleryImageLauncher.launch("image/*")
            },
            onAttachPdf = { type ->
                pendingPdfAttachmentTypeName.value = type.name
                showPdfTypeMenu.value = false
                pickPdfLauncher.launch(arrayOf("application/pdf"))
            },
            onOpenAttachment = { attachment -> openAttachment(attachment, container, context, fullscreenAttachment) },
            onShareAttachment = { attachment ->
                val file = container.mediaStorageHelper.resolveFile(attachment.filePath)
                val shareTitle = "Share ${attachment.attachmentType.displayName}"
                ShareUtils.shareFile(
                    context,
                    file,
                    attachment.mimeType,
                    shareTitle
                )
            },
            onConfirmDeleteAttachment = { attachment ->
                pendingDeleteAttachment.value = attachment
            }
        )
    }
}

/** Shared by the vault list and the media gallery. */
internal fun openAttachment(
    attachment: MediaAttachmentEntity,
    container: AppContainer,
    context: Context,
    fullscreenAttachment: MutableState<MediaAttachmentEntity?>
) {
    // Case-sensitive prefix check on the stored MIME type: "image/jpeg" takes the first branch,
    // while "application/pdf" goes to the else branch.
    if (attachment.mimeType.startsWith("image/")) {
        // Images stay in the app: the attachment is only stored in the shared state, and nothing
        // is launched here.
        fullscreenAttachment.value = attachment
    } else {
        val file = container.mediaStorageHelper.resolveFile(attachment.filePath)
        // Other types are resolved from their stored path to a File and handed, with their MIME
        // type, to ShareUtils.openFile.
        ShareUtils.openFile(
            context,
            file,
            attachment.mimeType
        )
    }
}
