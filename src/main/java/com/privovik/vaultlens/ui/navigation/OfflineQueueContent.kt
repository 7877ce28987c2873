package com.privovik.vaultlens.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.queue.OfflineQueueScreen

/**
 * Offline queue route content; AI settings open on top of the queue so their close panel returns
 * here.
 */
@Composable
fun offlineQueueContent(container: AppContainer, navController: NavHostController, entry: NavBackStackEntry) {
    OfflineQueueScreen(
        container = container,
        onBack = { navController.popBackStack() },
        onOpenAiSettings = { navController.navigateToAiSettings(preserveBackStack = true) },
    )
}
