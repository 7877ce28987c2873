/*
 * Shows the confirmation screen after a walkthrough is saved: a check badge, a title, a summary
 * built from the saved duration and the location path, and two full-width buttons. It only reads
 * the duration and location, and hands the confirmation path and the recording timer to
 * ResetRecordingState for the second button.
 */
package com.privovik.vaultlens.ui.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.Formatters

@Composable
internal fun SavedConfirmationContent(
    onBack: () -> Unit,
    savedDurationMs: MutableLongState,
    locationPath: State<String>,
    savedConfirmationPath: MutableState<String?>,
    recordingDurationMs: MutableLongState
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A 56dp circle around a 32dp icon leaves a 12dp ring on each side, since (56 - 32) / 2 =
        // 12.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // With no content description, screen readers skip the icon and rely on the title
            // text.
            Icon(
                Icons.Rounded.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.size(32.dp)
            )
        }
        Text("Saved Offline & Queued", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // Reading the value during composition ties the summary to locationPath, so the text
        // recomposes when the path changes.
        val location = locationPath.value
        // A location that is empty or only whitespace is shown as "Unassigned".
        Text(
            "Walkthrough (${Formatters.formatDurationMillis(savedDurationMs.longValue)}) for ${location.ifBlank { "Unassigned" }} is queued for AI item extraction.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // spacedBy adds 12dp on both sides of this spacer, so the gap before the first button is
        // 12 + 4 + 12 = 28dp.
        Spacer(Modifier.height(4.dp))
        Button(onBack, Modifier.fillMaxWidth()) { Text("Back to Dashboard") }
        // Clears the confirmation so a new walkthrough can be recorded
        // Only the recording timer is zeroed; savedDurationMs keeps its value.
        val onRecordAnother: () -> Unit = remember { ResetRecordingState(savedConfirmationPath, recordingDurationMs) }
        OutlinedButton(
            onClick = onRecordAnother,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Record Another") }
    }
}
