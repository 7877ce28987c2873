/*
 * Draws the backup settings card and works out a short label for the chosen backup folder. The
 * card is stateless. Every typed value and busy flag comes in as a parameter, and every edit or
 * tap goes out through a callback. Saved choices are read from state.settings. The only work done
 * here is launching the system create-document picker for saving a backup to a file, whose chosen
 * URI goes to onExportEncrypted. resolveSafFolderLabel turns a stored tree URI string into
 * readable text, falling back step by step to the raw string.
 */
package com.privovik.vaultlens.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.privovik.vaultlens.domain.model.BackupFrequency
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.RemoteSyncType

/**
 * Backup card: SAF folder, remote WebDAV/S3 target and its credentials, the archive passphrase,
 * scheduled frequency, backup now, an encrypted backup to a picked file and restore from an archive.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BackupAndSyncSection(
    state: SettingsExportUiState,
    safSummary: String,
    remoteEndpoint: String,
    onRemoteEndpointChange: (String) -> Unit,
    remoteBucketOrPath: String,
    onRemoteBucketOrPathChange: (String) -> Unit,
    remoteRegion: String,
    onRemoteRegionChange: (String) -> Unit,
    remoteAccessKey: String,
    onRemoteAccessKeyChange: (String) -> Unit,
    remoteSecretKey: String,
    onRemoteSecretKeyChange: (String) -> Unit,
    backupPassphrase: String,
    onBackupPassphraseChange: (String) -> Unit,
    onSaveRemote: () -> Unit,
    onDismissPasswordDialog: () -> Unit,
    onOpenBackupDoc: () -> Unit,
    onChooseSafFolder: () -> Unit,
    onClearSafFolder: () -> Unit,
    onBackupNow: () -> Unit,
    onExportEncrypted: (Uri) -> Unit,
    onSelectFrequency: (BackupFrequency) -> Unit,
    onTestRemote: () -> Unit,
    onConnectRemote: () -> Unit,
    onSelectRemoteSyncType: (RemoteSyncType) -> Unit,
) {
    // Saved settings decide several things: which chips are checked, whether the clear button and
    // the remote fields appear, and the last-backup line. The editable text comes from the
    // separate string parameters instead.
    val settings = state.settings
    // The launcher is registered at the top of the composable so it is remembered across
    // recompositions. A cancelled picker yields a null URI, which is dropped, so onExportEncrypted
    // only sees a chosen file.
    val createBackupDocLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let(onExportEncrypted)
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Backup & Sync", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("Backup folder: $safSummary", style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onChooseSafFolder) { Text("Choose folder") }
                // Clearing is offered only once a tree URI has been saved; with none set, only the
                // choose button shows.
                if (settings.safBackupTreeUri != null) {
                    TextButton(onClick = onClearSafFolder) { Text("Clear folder") }
                }
            }
            Text("Remote target", style = MaterialTheme.typography.labelLarge)
            // A chip tap only reports the type through onSelectRemoteSyncType; the fields below
            // change once settings reflects the new type.
            ChoiceChips(RemoteSyncType.entries, settings.remoteSyncType, RemoteSyncType::displayName, onSelectRemoteSyncType)
            // NONE hides every remote field, while the passphrase field below is shown for every
            // type.
            if (settings.remoteSyncType != RemoteSyncType.NONE) {
                // Any type other than NONE and S3 gets the folder-path style labels and no region
                // field. For example, S3 shows five fields, labelled Bucket / prefix and Access
                // key, while any other type shows four, labelled Remote folder path and Username.
                val isS3 = settings.remoteSyncType == RemoteSyncType.S3
                SettingsTextField(remoteEndpoint, onRemoteEndpointChange, "Endpoint URL")
                SettingsTextField(remoteBucketOrPath, onRemoteBucketOrPathChange, if (isS3) "Bucket / prefix" else "Remote folder path")
                if (isS3) SettingsTextField(remoteRegion, onRemoteRegionChange, "Region")
                SettingsTextField(remoteAccessKey, onRemoteAccessKeyChange, if (isS3) "Access key" else "Username")
                // One parameter holds either the S3 secret key or the password, depending on the
                // type, and SettingsTextField masks it.
                SettingsTextField(remoteSecretKey, onRemoteSecretKeyChange, if (isS3) "Secret key" else "Password", secret = true)
            }
            SettingsTextField(backupPassphrase, onBackupPassphraseChange, "Backup encryption passphrase", secret = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSaveRemote) { Text("Save backup settings") }
                // Each button is disabled by its own busy flag, and its label switches to the
                // progress text at the same moment, so a second tap cannot start the same run
                // twice.
                OutlinedButton(onClick = onTestRemote, enabled = !state.isTestingRemote) {
                    Text(if (state.isTestingRemote) "Testing…" else "Test remote")
                }
                // This button and Back up now below share isSyncingRemote, so both are disabled
                // while it is true.
                OutlinedButton(onClick = onConnectRemote, enabled = !state.isSyncingRemote) {
                    Text(if (state.isSyncingRemote) "Syncing…" else "Save & sync now")
                }
            }
            // Nothing shows until remoteTestResult is set; ConnectionBadge then picks the success
            // or failure wording.
            state.remoteTestResult?.let { ConnectionBadge(it) }
            Text("Scheduled backup", style = MaterialTheme.typography.labelLarge)
            ChoiceChips(BackupFrequency.entries, settings.backupFrequency, BackupFrequency::displayName, onSelectFrequency)
            // The line appears only once a backup time is recorded; lastBackupStatus is appended
            // unchanged after the formatted time.
            settings.lastBackupAt?.let {
                Text(
                    "Last backup ${Formatters.formatDateTime(it)} ${settings.lastBackupStatus}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This runs from the saved settings through onBackupNow, not from the launcher
                // above.
                OutlinedButton(onClick = onBackupNow, enabled = !state.isSyncingRemote) { Text("Back up now") }
                // The file name is only the picker's suggested default and the user may rename it;
                // the chosen URI comes back through createBackupDocLauncher.
                OutlinedButton(onClick = { createBackupDocLauncher.launch("VaultLens_Backup.zip") }, enabled = !state.isBackingUpLocal) {
                    Text(if (state.isBackingUpLocal) "Saving…" else "Save backup to file")
                }
                // This only triggers onOpenBackupDoc, and it is disabled while isRestoring so no
                // second restore can be started from here.
                OutlinedButton(onClick = onOpenBackupDoc, enabled = !state.isRestoring) {
                    Text(if (state.isRestoring) "Restoring…" else "Restore from backup")
                }
            }
        }
    }
}

/**
 * Readable name of the chosen backup folder; queried once per tree URI.
 */
@Composable
internal fun resolveSafFolderLabel(context: Context, uri: String?): String = remember(uri) {
    // A null URI means no folder is set, so no parsing or provider query is attempted.
    if (uri == null) return@remember "Not set"
    val tree = Uri.parse(uri)
    // Three fallbacks apply in order. First comes the provider's display name, with any exception
    // from the query turned into null. Next comes the last path segment after its final colon,
    // with a blank remainder treated as missing and a segment with no colon kept whole. Last comes
    // the raw URI string. For example, a last segment of primary:Backups/Vault yields
    // Backups/Vault.
    runCatching { DocumentFile.fromTreeUri(context, tree)?.name }.getOrNull()
        ?: tree.lastPathSegment?.substringAfterLast(':')?.ifBlank { null }
        ?: uri
}
