/*
 * Builds the settings and export screen around a SettingsExportViewModel, alongside local Compose
 * state. That state covers the export scope and room picks, text typed into the remote,
 * passphrase, AI and threshold fields, and the restore dialog. These holders are passed by
 * reference into the top bar and list content, so edits made there write straight into this state.
 * Three collectors, started once per view model, turn its event streams into snackbars, shares and
 * done events. Restoring takes two steps: the document picker stores the URI and triggers the
 * passphrase dialog, and only the dialog's confirm button calls restoreEncryptedFromUri.
 */
package com.privovik.vaultlens.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.ExportScope
import kotlinx.coroutines.launch

/**
 * Settings and export tab. With focusSection "ai_config" the list scrolls to the AI card and
 * outlines it; a new focusNonce repeats that for the same section.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsExportScreen(
    container: AppContainer,
    focusSection: String?,
    focusNonce: Long,
    showClosePanel: Boolean,
    onClosePanel: () -> Unit,
) {
    // The factory builds the view model from the container on first use; later compositions get
    // the same instance back from its owner.
    val viewModel: SettingsExportViewModel = viewModel(factory = SettingsExportViewModel.Factory(container))
    // Collection pauses while the lifecycle is below started, so the value can lag until the
    // screen is visible again.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // This snapshot is re-read on every recomposition, but most text holders below copy from it
    // only once.
    val settings = uiState.value.settings
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // These picks use plain remember, so they reset whenever the screen leaves composition.
    val selectedScopeOption = remember(calculation = SelectedScopeOptionFactory)
    val selectedRoomId = remember(calculation = SelectedRoomIdFactory)
    val roomDropdownExpanded = remember { mutableStateOf(false) }
    // Specific room with no room chosen resolves to null, matching the disabled export buttons in
    // the claim packet card. For example, SPECIFIC_ROOM with room id 7 gives SpecificRoom(7).
    val resolvedExportScope = when (selectedScopeOption.value) {
        ExportScopeOption.ENTIRE_HOME -> ExportScope.EntireHome
        ExportScopeOption.SPECIFIC_ROOM -> selectedRoomId.value?.let { ExportScope.SpecificRoom(it) }
        ExportScopeOption.HIGH_VALUE_ONLY -> ExportScope.HighValueOnly
    }

    // The remote fields and passphrase copy saved settings once, with no key, so later settings
    // updates never overwrite what the user is typing.
    val remoteEndpoint = remember { mutableStateOf(settings.remoteEndpointUrl) }
    val remoteBucketOrPath = remember { mutableStateOf(settings.remoteBucketOrPath) }
    val remoteRegion = remember { mutableStateOf(settings.remoteRegion) }
    val remoteAccessKey = remember { mutableStateOf(settings.remoteAccessKeyOrUser) }
    val remoteSecretKey = remember { mutableStateOf(settings.remoteSecretKeyOrPass) }
    val backupPassphrase = remember { mutableStateOf(settings.backupPassphrase) }

    // The AI fields reload from storage whenever the provider or tier changes, so one provider's
    // key is never shown, or saved, under another.
    val apiKey = remember(settings.aiProvider, settings.geminiTier) { mutableStateOf(settings.activeApiKey) }
    val modelName = remember(settings.aiProvider, settings.geminiTier) { mutableStateOf(settings.activeModelName) }
    // The local base URL is keyed on the provider alone, so a tier change keeps it while a
    // provider change reloads it.
    val localBaseUrl = remember(settings.aiProvider) { mutableStateOf(settings.localBaseUrl) }
    // Set by the focus effect below and passed into the list content for the outlined AI card.
    val highlightAiCard = remember { mutableStateOf(false) }
    // The double is shown without trailing zeros or an exponent. For example, 1000.0 becomes 1000
    // and 2500.50 becomes 2500.5.
    val thresholdText = remember {
        mutableStateOf(settings.highValueThreshold.toBigDecimal().stripTrailingZeros().toPlainString())
    }

    val showBackupPasswordDialog = remember { mutableStateOf(false) }
    val restoreUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled picker returns null and leaves any earlier restoreUri and the dialog flag
    // untouched.
    val openBackupDocLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            restoreUri.value = uri
            // restoreUri is set first because the dialog below appears only while it is non-null.
            ShowBackupPasswordDialogAction(showBackupPasswordDialog)()
        }
    }
    val openSafTreeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Persistable read and write permission keeps the tree URI usable after the app
            // restarts; the URI is saved only after the grant.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            viewModel.setSafBackupTreeUri(uri.toString())
        }
    }

    // Back arrow (null) and save & apply (its message) both end with closing the panel.
    val onDone: (String?) -> Unit = { message ->
        message?.let { scope.launch { snackbarHostState.showSnackbar(it) } }
        onClosePanel()
    }

    // Each collector is keyed on the view model, so it starts once and restarts only for a
    // different instance.
    LaunchedEffect(viewModel) { viewModel.snackbarMessages.collect(SnackbarMessageCollector(snackbarHostState)) }
    LaunchedEffect(viewModel) { viewModel.shareRequests.collect(ShareRequestCollector(context)) }
    // The collector receives onDone, and every call to onDone closes the panel after an optional
    // snackbar.
    LaunchedEffect(viewModel) { viewModel.doneEvents.collect(FocusClearingCollector(focusManager, onDone)) }
    // Keying on the nonce as well as the section reruns the scroll when the same section is asked
    // for again. Any other section value does nothing.
    LaunchedEffect(focusSection, focusNonce) {
        if (focusSection == "ai_config") {
            highlightAiCard.value = true
            // The scroll target is a fixed index into the list content, so adding or removing
            // items above the AI card changes where this lands.
            listState.animateScrollToItem(2)
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text("Settings & Export") },
                navigationIcon = {
                    NavigationIcon(showClosePanel, focusManager, viewModel, onDone, uiState, apiKey, modelName, localBaseUrl)()
                },
                actions = { SettingsExportTopBarActions(focusManager, viewModel, uiState, apiKey, modelName, localBaseUrl)(this) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = SettingsExportLazyContent(
                selectedScopeOption, selectedRoomId, uiState, roomDropdownExpanded, viewModel, resolvedExportScope,
                context, remoteEndpoint, remoteBucketOrPath, remoteRegion, remoteAccessKey, remoteSecretKey,
                backupPassphrase, showBackupPasswordDialog, openBackupDocLauncher, openSafTreeLauncher,
                highlightAiCard, apiKey, modelName, localBaseUrl, focusManager, thresholdText,
            ),
        )
    }

    // Copying into a local allows the non-null check to smart-cast, and the confirm lambda
    // captures this exact URI.
    val pendingRestore = restoreUri.value
    if (showBackupPasswordDialog.value && pendingRestore != null) {
        // Dialog fields are keyed on the pending URI, so picking another file starts with an empty
        // passphrase, hidden text and the box unticked.
        val password = remember(pendingRestore) { mutableStateOf("") }
        val showPw = remember(pendingRestore) { mutableStateOf(false) }
        val acknowledgedWarning = remember(pendingRestore) { mutableStateOf(false) }
        // Closing only hides the dialog; restoreUri keeps its value until the next pick replaces
        // it.
        val close = ClosePasswordDialogAction(showBackupPasswordDialog)
        // Restore is enabled only with a non-empty passphrase and the acknowledgement ticked.
        // Confirming hides the dialog before calling restoreEncryptedFromUri.
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Restore encrypted backup") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Restoring replaces every item, location and photo on this device with the backup's contents.")
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text("Backup passphrase") },
                        singleLine = true,
                        visualTransformation = if (showPw.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = { RestoreBackupPasswordVisibilityButton(showPw)() },
                    )
                    // The whole row toggles the acknowledgement, and the checkbox has no handler
                    // of its own, so taps on it fall through to the row.
                    Row(
                        Modifier.clickable(onClick = AcknowledgedWarningToggle(acknowledgedWarning)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = acknowledgedWarning.value, onCheckedChange = null)
                        Text("I understand my current data will be overwritten")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        close()
                        viewModel.restoreEncryptedFromUri(pendingRestore, password.value)
                    },
                    enabled = password.value.isNotEmpty() && acknowledgedWarning.value,
                ) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        )
    }

    // The summary dialog stays while restoreSummary is non-null; both OK and outside taps go
    // through DismissRestoreSummaryAction.
    uiState.value.restoreSummary?.let { summary ->
        val dismiss = DismissRestoreSummaryAction(viewModel)
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Restore complete") },
            text = {
                Text(
                    "Restored ${summary.itemCount} item(s), ${summary.locationCount} location(s) and " +
                        "${summary.mediaFilesRestored} media file(s).",
                )
            },
            confirmButton = { TextButton(onClick = dismiss) { Text("OK") } },
        )
    }
}
