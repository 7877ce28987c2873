/*
 * Builds the backup-and-sync list item. Each composition reads the settings UI state and the
 * caller's remote, passphrase and dialog states, then hands their values plus callback objects to
 * BackupAndSyncSection. Edits flow back through small setter objects into those MutableState
 * fields. The save, test, connect and export callbacks read the same states when invoked, so they
 * act on the latest typed values.
 */
package com.privovik.vaultlens.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Keeps references to MutableState objects owned by the caller, so the section and every callback
 * share one set of form values.
 */
internal class BackupAndSyncItemContent(
    private val context: Context,
    private val viewModel: SettingsExportViewModel,
    private val uiState: State<SettingsExportUiState>,
    private val remoteEndpointState: MutableState<String>,
    private val remoteBucketOrPathState: MutableState<String>,
    private val remoteRegionState: MutableState<String>,
    private val remoteAccessKeyState: MutableState<String>,
    private val remoteSecretKeyState: MutableState<String>,
    private val backupPassphraseState: MutableState<String>,
    private val showBackupPasswordDialogState: MutableState<Boolean>,
    private val openBackupDocLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val openSafTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The LazyItemScope argument is unused; it only lets this object serve as lazy-list item
     * content.
     */
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The section gets this snapshot, while the SAF summary is derived from the stored tree
        // URI through resolveSafFolderLabel.
        val state = uiState.value
        // Only the field setters and the dialog-dismiss action are wrapped in remember, so those
        // instances survive recomposition; the rest are rebuilt each time. onExportEncrypted reads
        // the passphrase state at call time and passes it, with its argument, to
        // exportEncryptedToUri.
        BackupAndSyncSection(
            state,
            safSummary = resolveSafFolderLabel(context, uiState.value.settings.safBackupTreeUri),
            remoteEndpoint = remoteEndpointState.value,
            onRemoteEndpointChange = remember { RemoteEndpointChanged(remoteEndpointState) },
            remoteBucketOrPath = remoteBucketOrPathState.value,
            onRemoteBucketOrPathChange = remember { OnRemoteBucketOrPathChange(remoteBucketOrPathState) },
            remoteRegion = remoteRegionState.value,
            onRemoteRegionChange = remember { OnRemoteRegionChange(remoteRegionState) },
            remoteAccessKey = remoteAccessKeyState.value,
            onRemoteAccessKeyChange = remember { OnRemoteAccessKeyChange(remoteAccessKeyState) },
            remoteSecretKey = remoteSecretKeyState.value,
            onRemoteSecretKeyChange = remember { OnRemoteSecretKeyChange(remoteSecretKeyState) },
            backupPassphrase = backupPassphraseState.value,
            onBackupPassphraseChange = remember { OnBackupPassphraseChange(backupPassphraseState) },
            onSaveRemote = SaveRemoteAndBackupConfigAction(viewModel, remoteEndpointState, remoteBucketOrPathState, remoteRegionState, remoteAccessKeyState, remoteSecretKeyState, backupPassphraseState),
            onDismissPasswordDialog = remember { ClosePasswordDialogAction(showBackupPasswordDialogState) },
            onOpenBackupDoc = OpenBackupDocAction(openBackupDocLauncher),
            onChooseSafFolder = OpenSafTreeAction(openSafTreeLauncher),
            onClearSafFolder = ClearSafBackupTreeAction(viewModel),
            onBackupNow = BackupNowAction(viewModel),
            onExportEncrypted = { viewModel.exportEncryptedToUri(backupPassphraseState.value, it) },
            onSelectFrequency = SetBackupFrequencyFunction(viewModel),
            onTestRemote = TestRemoteConnectionAction(viewModel, remoteEndpointState, remoteBucketOrPathState, remoteRegionState, remoteAccessKeyState, remoteSecretKeyState, backupPassphraseState),
            onConnectRemote = RunOffsiteBackupNowAction(viewModel, remoteEndpointState, remoteBucketOrPathState, remoteRegionState, remoteAccessKeyState, remoteSecretKeyState, backupPassphraseState),
            onSelectRemoteSyncType = RemoteSyncTypeSetter(viewModel)
        )
    }
}
