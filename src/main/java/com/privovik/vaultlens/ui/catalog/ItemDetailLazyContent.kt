/*
 * Fills the item detail screen's lazy list. Invoking it with a LazyListScope adds six keyed
 * entries in a fixed order: media gallery, core details, valuation, high-value rider, attachments,
 * and a row of Edit and Delete buttons. It owns no state of its own: every value, state holder and
 * activity launcher comes in through the constructor and is handed to the entry that uses it. Some
 * holders are shared between entries, such as fullscreenAttachment (gallery and attachments) and
 * showEditDialog (core details and the Edit button). Entries reach the screen only by writing
 * these MutableState holders or by calling viewModel and onScanSerialPlate.
 */
package com.privovik.vaultlens.ui.catalog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.domain.model.ItemWithMedia

/**
 * Plain values such as item and entry are fixed when the instance is built, so new values reach
 * the list only through a new instance. The state holders are read later, so entries see their
 * current values.
 */
internal class ItemDetailLazyContent(
    private val entry: ItemWithMedia,
    private val container: AppContainer,
    private val context: Context,
    private val fullscreenAttachment: MutableState<MediaAttachmentEntity?>,
    private val item: ItemEntity,
    private val onScanSerialPlate: (Long?, Long) -> Unit,
    private val showMoveLocationDialog: MutableState<Boolean>,
    private val showEditDialog: MutableState<Boolean>,
    private val state: State<ItemDetailUiState>,
    private val viewModel: ItemDetailViewModel,
    private val uriHandler: UriHandler,
    private val showGalleryTypeMenu: MutableState<Boolean>,
    private val showPdfTypeMenu: MutableState<Boolean>,
    private val showWarrantyDatePicker: MutableState<Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraReceiptPath: MutableState<String?>,
    private val pickGalleryImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingImageAttachmentTypeName: MutableState<String?>,
    private val pickPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pendingPdfAttachmentTypeName: MutableState<String?>,
    private val pendingDeleteAttachment: MutableState<MediaAttachmentEntity?>,
    private val showDeleteItemConfirm: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Stable string keys let Compose match each entry across recompositions, keeping its
        // remembered state tied to the entry rather than to its position.
        scope.item(key = "media_gallery") {
            MediaGalleryItem(
                entry = entry,
                container = container,
                context = context,
                fullscreenAttachment = fullscreenAttachment
            )
        }
        scope.item(key = "core_details") {
            // The core details object is built and then invoked with this, the LazyItemScope
            // receiver, so it composes inside this entry. The valuation and rider entries below
            // follow the same pattern.
            ItemDetailCoreItem(
                item = item,
                entry = entry,
                onScanSerialPlate = onScanSerialPlate,
                showMoveLocationDialog = showMoveLocationDialog,
                showEditDialog = showEditDialog
            )(this)
        }
        scope.item(key = "valuation") {
            ValuationItem(
                item = item,
                state = state,
                viewModel = viewModel,
                uriHandler = uriHandler
            )(this)
        }
        scope.item(key = "high_value_rider") {
            HighValueRiderItem(
                item = item,
                state = state,
                viewModel = viewModel
            )(this)
        }
        scope.item(key = "vault_attachments") {
            // Unlike the entries above, the attachments object becomes the receiver through with,
            // and its Content is composed from there rather than being invoked with the item
            // scope.
            with(ItemDetailAttachmentsItem(
                item = item,
                entry = entry,
                container = container,
                state = state,
                showGalleryTypeMenu = showGalleryTypeMenu,
                showPdfTypeMenu = showPdfTypeMenu,
                showWarrantyDatePicker = showWarrantyDatePicker,
                viewModel = viewModel,
                context = context,
                cameraPermissionLauncher = cameraPermissionLauncher,
                takePictureLauncher = takePictureLauncher,
                pendingCameraReceiptPath = pendingCameraReceiptPath,
                pickGalleryImageLauncher = pickGalleryImageLauncher,
                pendingImageAttachmentTypeName = pendingImageAttachmentTypeName,
                pickPdfLauncher = pickPdfLauncher,
                pendingPdfAttachmentTypeName = pendingPdfAttachmentTypeName,
                fullscreenAttachment = fullscreenAttachment,
                pendingDeleteAttachment = pendingDeleteAttachment
            )) { Content() }
        }
        scope.item(key = "bottom_actions") {
            // Both buttons use weight(1f), so they split the row width equally with a 10 dp gap
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // remember keeps one click lambda across this entry's recompositions. The lambda
                // only sets the flag to true and leaves resetting it to whoever reads
                // showEditDialog.
                OutlinedButton(
                    onClick = remember { { showEditDialog.value = true } },
                    modifier = Modifier.weight(1f),
                    content = { Text("Edit") }
                )
                // Delete removes nothing itself: it only raises showDeleteItemConfirm, so removal
                // waits on a confirmation handled by the owner of that state. The error colour
                // marks the button as destructive.
                OutlinedButton(
                    onClick = remember { { showDeleteItemConfirm.value = true } },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    ),
                    content = { Text("Delete") }
                )
            }
            // This spacer sits inside the same entry after the row, leaving 24 dp of blank space
            // at the end of the list.
            Spacer(Modifier.height(24.dp))
        }
    }
}
