/*
 * Registers every app destination on a NavGraphBuilder: dashboard, catalog, review, settings,
 * offline queue, item detail and three capture routes. Each route pattern from VaultLensRoutes is
 * paired with typed arguments. Its content goes to a helper that receives the shared AppContainer,
 * the NavHostController and the back stack entry, from which it reads those arguments. Only
 * settings is built inline, turning its arguments into focus and close-panel behavior. The caller
 * supplies the active catalog location state, coroutine scope and snackbar host; none is created
 * here.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.settings.SettingsExportScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the NavGraphBuilder function type, so an instance fits wherever a NavHost builder
 * lambda is expected.
 */
internal class VaultLensNavGraph(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val activeCatalogLocationId: MutableState<Long?>,
    private val coroutineScope: CoroutineScope,
    private val shellSnackbarHostState: SnackbarHostState,
) : (NavGraphBuilder) -> Unit {
    override operator fun invoke(navHost: NavGraphBuilder) {
        // The dashboard route takes no arguments; a new DashboardDestination is built and invoked
        // with the composable scope and entry.
        navHost.composable(VaultLensRoutes.DASHBOARD) { entry -> DashboardDestination(container, navController)(this, entry) }
                            // Neither catalog argument has a default, so both locationId and
                            // highValueOnly must appear in the navigated route, and the shared
                            // location state is handed to the catalog content.
                            navHost.composable(
                                route = VaultLensRoutes.CATALOG_PATTERN,
                                arguments = listOf(
                                    navArgument("locationId") { type = NavType.LongType },
                                    navArgument("highValueOnly") { type = NavType.BoolType },
                                ),
                            ) { entry -> catalogContent(container, activeCatalogLocationId, navController, entry) }
                            navHost.composable(VaultLensRoutes.REVIEW) { entry -> reviewContent(container, navController, entry) }
                            // All three settings arguments have defaults, so the settings route
                            // can be opened with any of them left out.
                            navHost.composable(
                                route = VaultLensRoutes.SETTINGS_PATTERN,
                                arguments = listOf(
                                    navArgument("section") {
                                        type = NavType.StringType
                                        defaultValue = ""
                                    },
                                    navArgument("nonce") {
                                        type = NavType.LongType
                                        defaultValue = 0L
                                    },
                                    navArgument("returnBack") {
                                        type = NavType.BoolType
                                        // With returnBack false, the close panel is hidden and
                                        // closing shows a snackbar instead of popping.
                                        defaultValue = false
                                    },
                                ),
                            ) { entry ->
                                val section = entry.arguments?.getString("section").orEmpty().ifBlank { null }
                                // Missing arguments fall back to 0 and false, matching the
                                // declared defaults.
                                val nonce = entry.arguments?.getLong("nonce") ?: 0L
                                val returnUsed = entry.arguments?.getBoolean("returnBack") ?: false
                                // The close panel is shown only when the caller asked to return
                                // and an earlier back stack entry exists to pop back to.
                                SettingsExportScreen(
                                    container = container,
                                    focusSection = section,
                                    focusNonce = nonce,
                                    showClosePanel = returnUsed && navController.previousBackStackEntry != null,
                                    onClosePanel = {
                                        if (returnUsed) {
                                            // Returns to whichever screen opened settings.
                                            navController.popBackStack()
                                        } else {
                                            // showSnackbar suspends, so it runs in the shell's
                                            // coroutine scope rather than in the click handler.
                                            coroutineScope.launch {
                                                shellSnackbarHostState.showSnackbar("Captures uploaded while you live your life.")
                                            }
                                        }
                                    },
                                )
                            }
                            navHost.composable(VaultLensRoutes.OFFLINE_QUEUE) { entry -> offlineQueueContent(container, navController, entry) }
                            // The item detail route requires a Long itemId with no default.
                            navHost.composable(
                                route = VaultLensRoutes.ITEM_DETAIL_PATTERN,
                                arguments = listOf(navArgument("itemId") { type = NavType.LongType }),
                            ) { entry -> itemDetailContent(container, navController, entry) }
                            navHost.composable(
                                route = VaultLensRoutes.CAPTURE_VIDEO_PATTERN,
                                arguments = listOf(navArgument("locationId") { type = NavType.LongType }),
                            ) { entry -> captureVideoContent(container, navController, entry) }
                            navHost.composable(
                                route = VaultLensRoutes.CAPTURE_PHOTO_PATTERN,
                                arguments = listOf(navArgument("locationId") { type = NavType.LongType }),
                            ) { entry -> capturePhotoContent(container, navController, entry) }
                            // OCR capture requires locationId, but its itemId is a String with a
                            // default, so it may be omitted, unlike the Long itemId of item
                            // detail.
                            navHost.composable(
                                route = VaultLensRoutes.CAPTURE_OCR_PATTERN,
                                arguments = listOf(
                                    navArgument("locationId") { type = NavType.LongType },
                                    navArgument("itemId") {
                                        type = NavType.StringType
                                        defaultValue = ""
                                    },
                                ),
                            ) { entry -> captureOcrContent(container, navController, entry) }
    }
}
