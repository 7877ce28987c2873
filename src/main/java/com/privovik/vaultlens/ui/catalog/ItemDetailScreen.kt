/*
 * Renders one item's detail screen and routes its actions: the view model's uiState decides what
 * is drawn, and its events stream becomes snackbars or a back navigation. Dialog flags and pending
 * attachments are held here as Compose state. The same MutableState objects go both to
 * ItemDetailLazyContent, which wires them into its sections, and to ItemDetailDialogs, which shows
 * each dialog while its flag is set and clears the flag on close. Camera, gallery and PDF
 * launchers are registered here; the chosen type or target path is stored in saveable state before
 * launch, and each callback reads it back and hands the result to the view model.
 */
package com.privovik.vaultlens.ui.catalog

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.ui.components.ItemThumbnail
import com.privovik.vaultlens.ui.components.localDayMillisToUtcPickerMillis
import com.privovik.vaultlens.ui.components.showMessage
import java.io.File
import kotlinx.coroutines.launch

/**
 * One item's details. This screen owns the dialog flags and the camera, gallery and PDF launchers
 * that [ItemDetailLazyContent] wires into its sections.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemDetailScreen(
    container: AppContainer,
    viewModel: ItemDetailViewModel,
    onBack: () -> Unit,
    onScanSerialPlate: (Long?, Long) -> Unit,
    onOpenAiSettings: () -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED; reads go
    // through state.value so recomposition follows the latest state.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed on the view model, so the collector restarts only when a different view model instance
    // is passed in.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is ItemDetailEvent.ShowMessage -> scope.launch {
                    // Shown in a separate coroutine on the screen's scope rather than inside the
                    // collector; showOpenSettings decides whether onOpenAiSettings is offered with
                    // the message.
                    snackbarHostState.showMessage(event.message, event.showOpenSettings, onOpenAiSettings)
                }
                // Uses the same onBack as the top bar's arrow.
                ItemDetailEvent.NavigateBack -> onBack()
            }
        }
    }

    // These use plain remember, so an open dialog or fullscreen preview is closed after activity
    // recreation, unlike the three saveable values below.
    val fullscreenAttachment = remember { mutableStateOf<MediaAttachmentEntity?>(null) }
    val pendingDeleteAttachment = remember { mutableStateOf<MediaAttachmentEntity?>(null) }
    val showMoveLocationDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showGalleryTypeMenu = remember { mutableStateOf(false) }
    val showPdfTypeMenu = remember { mutableStateOf(false) }
    val showWarrantyDatePicker = remember { mutableStateOf(false) }
    val showDeleteItemConfirm = remember { mutableStateOf(false) }
    // Saved, because the activity may be recreated while another app has the foreground.
    val pendingCameraReceiptPath = rememberSaveable(init = PendingCameraReceiptPathState)
    // The type names picked in the gallery and PDF menus are saved the same way, because the
    // picker result arrives only after the other app returns.
    val pendingImageAttachmentTypeName = rememberSaveable(init = PendingImageAttachmentTypeNameState)
    val pendingPdfAttachmentTypeName = rememberSaveable(init = PendingPdfAttachmentTypeNameState)

    // TakePicture reports only whether it saved, so the stored path is the only link from this
    // result to its file.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = pendingCameraReceiptPath.value
        // Cleared before the check so a cancelled capture leaves no stale path for the next
        // result.
        pendingCameraReceiptPath.value = null
        // Only a saved picture with a known path reaches the view model; for example, saved=false
        // with a path just drops the capture.
        if (saved && path != null) viewModel.attachCapturedReceiptFile(File(path))
    }
    // The camera starts only after the permission is granted; on denial a snackbar is shown
    // instead.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchReceiptCameraCapture(container, context, takePictureLauncher, pendingCameraReceiptPath)
        } else {
            scope.launch(block = CameraPermissionSnackbarAction(snackbarHostState))
        }
    }
    // The pickers return only a Uri; the type chosen in the menu was stored before launch.
    val importUri = { uri: Uri, typeName: String?, mimeType: String, extension: String ->
        val type = AttachmentType.valueOf(typeName ?: AttachmentType.RECEIPT.name)
        viewModel.attachImportedUri(
            uri, type, mimeType, subDir = "attachments", prefix = type.name.lowercase(),
            extension = extension, caption = type.displayName
        )
    }
    // A null Uri means the picker closed without a choice, and nothing is imported.
    val pickGalleryImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A blank extension lets the vault copy take it from the content type.
        if (uri != null) {
            // The resolver's content type is used when known, else image/jpeg, so a PNG keeps
            // image/png; a missing stored type name falls back to RECEIPT inside importUri.
            importUri(uri, pendingImageAttachmentTypeName.value, context.contentResolver.getType(uri) ?: "image/jpeg", "")
        }
    }
    // The PDF path fixes the content type and extension instead of asking the resolver, and uses
    // the same RECEIPT fallback when no type name was stored.
    val pickPdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importUri(uri, pendingPdfAttachmentTypeName.value, "application/pdf", "pdf")
    }

    // media is null both before the first load and when the item is gone; isLoading chooses
    // between the spinner and "Item not found" below.
    val entry = state.value.media
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(entry?.item?.name ?: "Item") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        if (entry == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (state.value.isLoading) CircularProgressIndicator() else Text("Item not found")
            }
        } else {
            // Arguments are positional, so their order must match ItemDetailLazyContent's
            // parameters; swapping two MutableState<Boolean> flags would still compile but open
            // the wrong dialog.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = ItemDetailLazyContent(
                    entry, container, context, fullscreenAttachment, entry.item, onScanSerialPlate,
                    showMoveLocationDialog, showEditDialog, state, viewModel, uriHandler,
                    showGalleryTypeMenu, showPdfTypeMenu, showWarrantyDatePicker,
                    cameraPermissionLauncher, takePictureLauncher, pendingCameraReceiptPath,
                    pickGalleryImageLauncher, pendingImageAttachmentTypeName, pickPdfLauncher,
                    pendingPdfAttachmentTypeName, pendingDeleteAttachment, showDeleteItemConfirm
                )
            )
            // Composed only once an item is loaded; it gets the same state objects as the list, so
            // a flag set by a list section opens the matching dialog on the next recomposition.
            ItemDetailDialogs(
                item = entry.item,
                state = state.value,
                viewModel = viewModel,
                container = container,
                showEditDialog = showEditDialog,
                showMoveLocationDialog = showMoveLocationDialog,
                showDeleteItemConfirm = showDeleteItemConfirm,
                showWarrantyDatePicker = showWarrantyDatePicker,
                pendingDeleteAttachment = pendingDeleteAttachment,
                fullscreenAttachment = fullscreenAttachment
            )
        }
    }
}

/**
 * Each dialog is checked on its own, so several can be composed at once; each close path resets
 * its own flag to false or its pending value to null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ItemDetailDialogs(
    item: ItemEntity,
    state: ItemDetailUiState,
    viewModel: ItemDetailViewModel,
    container: AppContainer,
    showEditDialog: MutableState<Boolean>,
    showMoveLocationDialog: MutableState<Boolean>,
    showDeleteItemConfirm: MutableState<Boolean>,
    showWarrantyDatePicker: MutableState<Boolean>,
    pendingDeleteAttachment: MutableState<MediaAttachmentEntity?>,
    fullscreenAttachment: MutableState<MediaAttachmentEntity?>
) {
    // Saving closes the dialog first and then passes the edited item to updateItem; the location
    // defaults to the item's current one.
    if (showEditDialog.value) {
        ItemEditDialog(
            initialItem = item,
            locations = state.locations,
            defaultLocationId = item.locationId,
            defaultCurrency = state.defaultCurrency,
            highValueThreshold = state.highValueThreshold,
            onDismiss = { showEditDialog.value = false },
            onSave = { updated ->
                showEditDialog.value = false
                viewModel.updateItem(updated)
            }
        )
    }
    if (showMoveLocationDialog.value) {
        // remember sits inside the if, so the selection is dropped on close and each opening
        // starts again from the item's current location.
        val selectedId = remember { mutableStateOf(item.locationId) }
        val close = { showMoveLocationDialog.value = false }
        // Move stays disabled while selectedId is null, e.g. for an item with no location until
        // one is chosen; pressing it runs the move and then closes.
        val confirm = MoveLocationConfirmAction(viewModel::moveItem, selectedId)
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Move to Location") },
            text = { LazyColumn(modifier = Modifier.heightIn(max = 360.dp), content = MoveLocationListContent(state.locations, selectedId)) },
            confirmButton = {
                TextButton(onClick = { confirm(); close() }, enabled = selectedId.value != null) { Text("Move") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }
    // ConfirmDeleteDialog clears this flag before calling deleteItem.
    if (showDeleteItemConfirm.value) {
        ConfirmDeleteDialog(
            title = "Delete \"${item.name}\"?",
            message = "The item and all its attachments are removed.",
            onDismiss = { showDeleteItemConfirm.value = false },
            onConfirm = viewModel::deleteItem
        )
    }
    // A non-null pending attachment doubles as the open flag; a blank caption falls back to the
    // attachment type's display name.
    pendingDeleteAttachment.value?.let { attachment ->
        ConfirmDeleteDialog(
            title = "Delete attachment?",
            message = attachment.caption.ifBlank { attachment.attachmentType.displayName },
            onDismiss = { pendingDeleteAttachment.value = null },
            onConfirm = { viewModel.deleteAttachment(attachment.id) }
        )
    }
    if (showWarrantyDatePicker.value) {
        // The picker starts from the item's expiry through localDayMillisToUtcPickerMillis; on OK
        // the selection goes back through utcPickerMillisToLocalDayMillis, and a null result just
        // closes without changing the expiry.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = localDayMillisToUtcPickerMillis(item.warrantyExpiresAt))
        val close = { showWarrantyDatePicker.value = false }
        DatePickerDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    utcPickerMillisToLocalDayMillis(pickerState.selectedDateMillis)?.let(viewModel::setWarrantyExpiry)
                    close()
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        ) {
            DatePicker(state = pickerState)
        }
    }
    fullscreenAttachment.value?.let { attachment ->
        val close = { fullscreenAttachment.value = null }
        // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of
        // the platform's default dialog width.
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                ItemThumbnail(
                    path = attachment.filePath,
                    mediaStorageHelper = container.mediaStorageHelper,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = attachment.caption.ifBlank { attachment.attachmentType.displayName }
                )
                // Drawn after the image so it sits above it in the top-end corner; the white tint
                // keeps it visible on the black backdrop.
                IconButton(onClick = close, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
        }
    }
}

/** Closes itself before running [onConfirm]. */
@Composable
internal fun ConfirmDeleteDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside or Cancel only dismisses; callers put the deletion in onConfirm and the
    // reset of their own flag in onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
