package com.privovik.vaultlens.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.catalog.CatalogScreen
import com.privovik.vaultlens.ui.catalog.CatalogViewModel

/**
 * Catalog route content. The route's filters apply once per back stack entry, so coming back from
 * an item keeps the location and filters picked since; the shell follows the active location.
 */
@Composable
fun catalogContent(
    container: AppContainer,
    activeCatalogLocationId: MutableState<Long?>,
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    val vm: CatalogViewModel = viewModel(factory = CatalogViewModel.provideFactory(container))
    // -1 stands for "no location" in the route.
    val locationId = entry.arguments?.getLong("locationId")?.takeIf { it >= 0 }
    val highValueOnly = entry.arguments?.getBoolean("highValueOnly") ?: false
    var argsApplied by rememberSaveable(locationId, highValueOnly) { mutableStateOf(false) }
    LaunchedEffect(locationId, highValueOnly) {
        if (!argsApplied) {
            vm.applyInitialNavigationArgs(locationId, highValueOnly)
            argsApplied = true
        }
    }
    val activeLocationId = vm.uiState.collectAsStateWithLifecycle().value.activeLocationId
    LaunchedEffect(activeLocationId) { activeCatalogLocationId.value = activeLocationId }
    CatalogScreen(
        container = container,
        viewModel = vm,
        onOpenItem = { itemId -> navController.navigate(VaultLensRoutes.itemDetail(itemId)) }
    )
}
