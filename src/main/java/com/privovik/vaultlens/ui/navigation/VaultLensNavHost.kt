/*
 * Builds the app's top-level Compose shell: a Scaffold with a bottom bar and a capture button that
 * appear only on certain routes, a NavHost filled from the app's graph, and overlays for quick
 * capture, manual item entry and app updates. The pending-review count and location rollups are
 * re-subscribed each time the container's database epoch emits, so the UI always reads from the
 * current repository stream. Update state and one-shot update messages come from the update
 * manager, and the update dialog drives it back through callbacks. The NavHostController
 * extensions set the back-stack rules for switching tabs, opening AI settings and opening a
 * filtered catalog.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.BuildConfig
import com.privovik.vaultlens.data.update.AppUpdateUiState
import com.privovik.vaultlens.data.update.VaultLensUpdateChecker
import com.privovik.vaultlens.ui.capture.QuickCaptureBottomSheet
import com.privovik.vaultlens.ui.catalog.ItemEditDialog
import com.privovik.vaultlens.ui.theme.VaultThemeExtras
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@Composable
fun VaultLensNavHost(container: AppContainer) {
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    // transformLatest cancels collection of the previous pending-review flow whenever
    // databaseEpoch emits, then emits from a freshly obtained one. remember(container) keeps this
    // chained flow the same across recompositions, so collection is not restarted on every
    // recomposition.
    val pendingReviewFlow = remember(container) {
        container.databaseEpoch.transformLatest {
            emitAll(container.inventoryRepository.observePendingReviewCount())
        }
    }
    val locationRollupsFlow = remember(container) {
        container.databaseEpoch.transformLatest {
            emitAll(container.inventoryRepository.observeLocationRollups())
        }
    }
    // Kept as a State object rather than delegated, because NavigationBarContent receives the
    // State itself. It reads 0 until the repository first emits.
    val pendingReviewCount = pendingReviewFlow.collectAsStateWithLifecycle(initialValue = 0)
    val locationRollups by locationRollupsFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val settings by container.securePreferences.settings.collectAsStateWithLifecycle()
    val updateState by container.updateManager.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Runs for as long as this composable stays in composition. showSnackbar suspends until the
    // snackbar goes away, so update messages are shown one at a time and in order. Keying on
    // updateManager restarts collection if a different manager instance appears.
    LaunchedEffect(container.updateManager) {
        container.updateManager.events.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    // destination.route holds the route template, not the filled-in route, so catalog and settings
    // are matched against their pattern constants rather than concrete arguments.
    val currentRoute = backStackEntry?.destination?.route
    val showBottomChrome = currentRoute == VaultLensRoutes.DASHBOARD ||
        currentRoute == VaultLensRoutes.CATALOG_PATTERN ||
        currentRoute == VaultLensRoutes.REVIEW ||
        currentRoute == VaultLensRoutes.SETTINGS_PATTERN
    // Same routes as the bottom bar except settings, so the capture button never appears on the
    // settings screen.
    val showCaptureFab = currentRoute == VaultLensRoutes.DASHBOARD ||
        currentRoute == VaultLensRoutes.CATALOG_PATTERN ||
        currentRoute == VaultLensRoutes.REVIEW

    // rememberSaveable keeps the catalog's location across configuration changes and process
    // recreation. It is passed to the nav graph as a MutableState, and the capture sheet and
    // manual entry dialog read it as their default location.
    val activeCatalogLocationId = rememberSaveable { mutableStateOf<Long?>(null) }
    // These overlay flags use plain remember, so unlike the saved catalog location they reset
    // after recreation.
    var showQuickCaptureSheet by remember { mutableStateOf(false) }
    var showManualItemDialog by remember { mutableStateOf(false) }
    var manualEntryLocationId by remember { mutableStateOf<Long?>(null) }

    Scaffold(
        bottomBar = {
            if (showBottomChrome) {
                // NavigationBarContent returns a function of the bar's RowScope, and it is invoked
                // here with that scope as this.
                NavigationBar { NavigationBarContent(currentRoute, navController, pendingReviewCount)(this) }
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        floatingActionButton = {
            if (showCaptureFab) {
                ExtendedFloatingActionButton(
                    onClick = { showQuickCaptureSheet = true },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text("New capture") },
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            }
        },
        contentWindowInsets = WindowInsets(0)
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = VaultLensRoutes.DASHBOARD,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // VaultLensNavGraph likewise returns a builder function that is applied to this
            // NavHost's graph builder.
            VaultLensNavGraph(container, navController, activeCatalogLocationId, scope, snackbarHostState)(this)
        }
    }

    if (showQuickCaptureSheet) {
        // Every capture choice hides the sheet before navigating, so the sheet is gone when the
        // capture screen opens. OCR passes null for its second route argument.
        QuickCaptureBottomSheet(
            locationRollups = locationRollups,
            activeLocationId = activeCatalogLocationId.value,
            onDismiss = { showQuickCaptureSheet = false },
            onCaptureVideo = { locationId ->
                showQuickCaptureSheet = false
                navController.navigate(VaultLensRoutes.captureVideo(locationId = locationId))
            },
            onCapturePhoto = { locationId ->
                showQuickCaptureSheet = false
                navController.navigate(VaultLensRoutes.capturePhoto(locationId = locationId))
            },
            onCaptureOcr = { locationId ->
                showQuickCaptureSheet = false
                navController.navigate(VaultLensRoutes.captureOcr(locationId, null))
            },
            onManualEntry = { locationId ->
                showQuickCaptureSheet = false
                manualEntryLocationId = locationId
                showManualItemDialog = true
            }
        )
    }

    if (showManualItemDialog) {
        ItemEditDialog(
            initialItem = null,
            locations = locationRollups,
            defaultLocationId = manualEntryLocationId ?: activeCatalogLocationId.value,
            defaultCurrency = settings.defaultCurrency,
            highValueThreshold = settings.highValueThreshold,
            title = "Add Inventory Item",
            onDismiss = { showManualItemDialog = false },
            onSave = { saved ->
                showManualItemDialog = false
                scope.launch {
                    val inserted = container.inventoryRepository.saveManualItem(saved)
                    // Only a positive result counts as success: a save that returns 0 or a
                    // negative number shows the retry message.
                    if (inserted > 0) {
                        snackbarHostState.showSnackbar("Item added")
                    } else {
                        snackbarHostState.showSnackbar("Could not save item — try again.")
                    }
                }
            }
        )
    }

    // Copied to a local so the null check smart-casts, which a delegated property's member cannot
    // do.
    val availableUpdate = updateState.availableUpdate
    // The dialog needs both the flag and an update. If showDialog is set without an update,
    // nothing is shown.
    if (updateState.showDialog && availableUpdate != null) {
        AppUpdateDialog(
            update = availableUpdate,
            state = updateState,
            onDownloadAndInstall = { container.updateManager.downloadAndInstall() },
            onOpenUnknownAppsSettings = { container.updateManager.openInstallUnknownAppsSettings() },
            onRetryInstall = { container.updateManager.retryInstallDownloadedApk() },
            onOpenDownloadPage = { container.updateManager.openPortalInBrowser() },
            onDismiss = { container.updateManager.dismissDialog() }
        )
    }
}

/**
 * Pops back to the start destination while saving the state of the popped screens, then restores
 * the target tab's saved state. Repeated taps on the current tab reuse its entry instead of
 * stacking copies.
 */
internal fun NavHostController.navigateToTopTab(tab: TopLevelTab) {
    navigate(tab.baseRoute) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

internal fun NavHostController.navigateToAiSettings(
    preserveBackStack: Boolean = false
) {
    // The timestamp acts as a nonce so the settings screen re-reads the requested section.
    navigate(
        VaultLensRoutes.settings(
            "ai_config",
            System.currentTimeMillis(),
            preserveBackStack
        )
    ) {
        // By default settings becomes the only entry, start destination included, so Back does not
        // return to the caller. With preserveBackStack it is pushed on top of the current stack,
        // and the flag also travels in the route.
        if (!preserveBackStack) {
            popUpTo(graph.findStartDestination().id) { inclusive = true }
        }
        // A settings entry already on top is reused rather than stacked a second time.
        launchSingleTop = true
    }
}

internal fun NavHostController.navigateToCatalogFiltered(
    locationId: Long?,
    highValueOnly: Boolean
) {
    // A filtered catalog replaces the entire back stack, start destination included, so Back does
    // not return to the screen that requested the filter. Popping up to the graph itself also
    // clears a catalog left at the bottom by an earlier filter, which would otherwise be reused.
    navigate(VaultLensRoutes.catalog(locationId = locationId, highValueOnly = highValueOnly)) {
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * While a download runs, the dialog can't be dismissed by back or an outside tap, and Later and
 * Download are disabled. Once an APK file exists, the confirm button switches to retrying the
 * install.
 */
@Composable
private fun AppUpdateDialog(
    update: VaultLensUpdateChecker.UpdateInfo,
    state: AppUpdateUiState,
    onDownloadAndInstall: () -> Unit,
    onOpenUnknownAppsSettings: () -> Unit,
    onRetryInstall: () -> Unit,
    onOpenDownloadPage: () -> Unit,
    onDismiss: () -> Unit
) {
    // The presence of a downloaded file decides the confirm action and gates the
    // install-permission shortcut.
    val hasDownloadedApk = state.downloadedApkFile != null
    AlertDialog(
        onDismissRequest = {
            if (!state.isDownloading) onDismiss()
        },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text("Update Available: v${update.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The current version code comes from this build's BuildConfig, and the new one
                // from the update info.
                Text(
                    "Current: v${update.currentVersionName} (code ${BuildConfig.VERSION_CODE}) → New: v${update.versionName} (code ${update.versionCode})",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                // A blank release-notes string hides the notes panel entirely.
                if (update.releaseNotes.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                    ) {
                        Text(update.releaseNotes)
                    }
                }
                if (state.isDownloading) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The progress lambda expects a fraction from 0 to 1, so percent is
                        // divided by 100: for example, 45 becomes 0.45.
                        LinearProgressIndicator(
                            progress = { state.downloadProgressPercent / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            "Downloading APK... ${state.downloadProgressPercent}%",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // The unknown-apps settings shortcut appears only when installing needs that
                // permission and a downloaded APK is ready to install.
                if (state.installPermissionRequired && hasDownloadedApk) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = VaultThemeExtras.semantic.warningContainer
                    ) {
                        TextButton(onClick = onOpenUnknownAppsSettings) {
                            Text("Allow installs from this app")
                        }
                    }
                }
                // The download page link stays available in every state, including during a
                // download, as a fallback to in-app install.
                TextButton(onClick = onOpenDownloadPage) {
                    Text("Open download page")
                }
            }
        },
        confirmButton = {
            if (hasDownloadedApk) {
                // Retry stays enabled even while isDownloading is true, unlike Download and Later.
                Button(onClick = onRetryInstall) {
                    Text("Retry Install")
                }
            } else {
                Button(
                    onClick = onDownloadAndInstall,
                    enabled = !state.isDownloading
                ) {
                    Text("Download and Install")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !state.isDownloading
            ) {
                Text("Later")
            }
        }
    )
}
