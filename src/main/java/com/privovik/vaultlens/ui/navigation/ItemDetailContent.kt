package com.privovik.vaultlens.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.catalog.ItemDetailScreen
import com.privovik.vaultlens.ui.catalog.ItemDetailViewModel

/**
 * Item detail route content. Serial-plate scanning opens OCR capture for this item; the AI
 * settings open above it, so closing them returns here.
 */
@Composable
fun itemDetailContent(container: AppContainer, navController: NavHostController, entry: NavBackStackEntry) {
    val itemId = entry.arguments?.getLong("itemId") ?: -1L
    ItemDetailScreen(
        container = container,
        viewModel = viewModel(factory = ItemDetailViewModel.provideFactory(container, itemId)),
        onBack = { navController.popBackStack() },
        onScanSerialPlate = { locationId, id -> navController.navigate(VaultLensRoutes.captureOcr(locationId, id)) },
        onOpenAiSettings = { navController.navigateToAiSettings(preserveBackStack = true) }
    )
}
