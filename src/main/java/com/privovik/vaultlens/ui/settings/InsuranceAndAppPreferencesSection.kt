/*
 * Draws the preferences card as a stateless form: every value is passed in and every change goes
 * out through a callback. The threshold is edited as raw text and only handed on when Apply is
 * pressed. Currency, theme and auto-crop changes are reported as soon as they happen. The bottom
 * of the card shows an optional status message and, when an update is offered, its version, any
 * notes and a download button.
 */
package com.privovik.vaultlens.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.ThemeMode

/**
 * Preferences card: default currency, high-value threshold, theme, auto-crop, price refresh and
 * app updates.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InsuranceAndAppPreferencesSection(
    selectedCurrency: String,
    onCurrencyChanged: (String) -> Unit,
    thresholdText: String,
    onThresholdTextChanged: (String) -> Unit,
    onSaveThreshold: () -> Unit,
    themeMode: ThemeMode,
    onThemeModeSelected: (ThemeMode) -> Unit,
    autoCropEnabled: Boolean,
    onAutoCropChanged: (Boolean) -> Unit,
    onCheckForUpdates: () -> Unit,
    isCheckingUpdate: Boolean,
    availableUpdate: UpdatePromptUi?,
    updateStatusMessage: String?,
    onDownloadUpdate: () -> Unit,
    onRefreshAllPrices: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Insurance & App Preferences", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("Default currency", style = MaterialTheme.typography.labelLarge)
            // Currency codes serve as both chip values and labels through the identity lambda. A
            // selectedCurrency that is not among the codes leaves every chip unchecked.
            ChoiceChips(CurrencyConfig.entries.map { it.code }, selectedCurrency, { it }, onCurrencyChanged)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Text is passed through untouched, so any parsing happens wherever
                // onSaveThreshold leads. The decimal keyboard type is only a hint to the input
                // method and filters nothing.
                OutlinedTextField(
                    value = thresholdText,
                    onValueChange = onThresholdTextChanged,
                    label = { Text("High-value threshold") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f),
                )
                // Apply is never disabled, so it can fire with empty or non-numeric text.
                Button(onClick = onSaveThreshold) { Text("Apply") }
            }
            Text("Theme", style = MaterialTheme.typography.labelLarge)
            ChoiceChips(ThemeMode.entries, themeMode, ThemeMode::displayName, onThemeModeSelected)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Auto-zoom & crop detected objects", modifier = Modifier.weight(1f))
                // The switch shows only the passed-in value, so it flips on screen only after the
                // caller updates autoCropEnabled.
                Switch(checked = autoCropEnabled, onCheckedChange = onAutoCropChanged)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onRefreshAllPrices) { Text("Refresh all prices") }
                // Only the update check is tied to a busy flag; the price refresh button can be
                // tapped repeatedly.
                OutlinedButton(onClick = onCheckForUpdates, enabled = !isCheckingUpdate) {
                    Text(if (isCheckingUpdate) "Checking…" else "Check for updates")
                }
            }
            // The status message and an offered update are independent and can both show, one
            // below the other.
            updateStatusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            availableUpdate?.let { update ->
                Text("Version ${update.versionName} is available", fontWeight = FontWeight.SemiBold)
                // Blank notes are skipped entirely rather than leaving an empty text line.
                if (update.releaseNotes.isNotBlank()) Text(update.releaseNotes, style = MaterialTheme.typography.bodySmall)
                Button(onClick = onDownloadUpdate) { Text("Download update") }
            }
        }
    }
}
