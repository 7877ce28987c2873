/*
 * Defines the four bottom-level navigation destinations. Each pairs a route pattern and a concrete
 * starting route from VaultLensRoutes with a label and filled and outlined icons for the selected
 * and unselected states. DASHBOARD and REVIEW take no arguments, so they reuse one string for both
 * route fields.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * routePattern keeps the {placeholder} form of a route, while baseRoute is a filled-in route built
 * from the same template.
 */
enum class TopLevelTab(
    val routePattern: String,
    val baseRoute: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    DASHBOARD(
        routePattern = VaultLensRoutes.DASHBOARD,
        baseRoute = VaultLensRoutes.DASHBOARD,
        label = "Dashboard",
        selectedIcon = Icons.Filled.Dashboard,
        unselectedIcon = Icons.Outlined.Dashboard
    ),
    CATALOG(
        routePattern = VaultLensRoutes.CATALOG_PATTERN,
        baseRoute = VaultLensRoutes.catalog(),
        label = "Catalog",
        selectedIcon = Icons.Filled.Inventory2,
        unselectedIcon = Icons.Outlined.Inventory2
    ),
    REVIEW(
        routePattern = VaultLensRoutes.REVIEW,
        baseRoute = VaultLensRoutes.REVIEW,
        label = "Review",
        selectedIcon = Icons.Filled.FactCheck,
        unselectedIcon = Icons.Outlined.FactCheck
    ),
    SETTINGS(
        routePattern = VaultLensRoutes.SETTINGS_PATTERN,
        baseRoute = VaultLensRoutes.settings(),
        label = "Settings",
        selectedIcon = Icons.Filled.Settings,
        unselectedIcon = Icons.Outlined.Settings
    )
}
