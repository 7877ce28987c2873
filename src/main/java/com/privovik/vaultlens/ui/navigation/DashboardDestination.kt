/*
 * Shows the dashboard screen as a composable navigation destination and turns each of its five
 * callbacks into a call on the held NavHostController. The offline queue is pushed by route, and
 * the catalog gets the location and high-value filter. Settings and review switch top-level tabs,
 * and AI settings has its own helper.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.dashboard.DashboardScreen

internal class DashboardDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        DashboardScreen(
            container = container,
            onOpenOfflineQueue = {
                navController.navigate(VaultLensRoutes.OFFLINE_QUEUE)
            },
            onOpenCatalog = { locationId, highValueOnly ->
                navController.navigateToCatalogFiltered(
                    locationId,
                    highValueOnly,
                )
            },
            onOpenSettings = {
                navController.navigateToTopTab(TopLevelTab.SETTINGS)
            },
            onOpenReview = {
                navController.navigateToTopTab(TopLevelTab.REVIEW)
            },
            onOpenAiSettings = {
                navController.navigateToAiSettings()
            },
        )
    }
}
