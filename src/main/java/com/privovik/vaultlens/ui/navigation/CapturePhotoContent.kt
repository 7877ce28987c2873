/*
 * Opens photo capture for a route entry behind the camera permission, with the location id turned
 * into a nullable value. Going back from either screen pops this entry.
 */
package com.privovik.vaultlens.ui.navigation

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.capture.PhotoScanCaptureScreen
import com.privovik.vaultlens.ui.permissions.PermissionRequiredScreen

/** Route capture/photo/{locationId}; -1 stands for no location. */
@Composable
fun capturePhotoContent(container: AppContainer, navController: NavHostController, entry: NavBackStackEntry) {
    // -1, and also 0, become null, meaning the photos get no location; any positive id is passed
    // through as it is.
    val locationId = entry.arguments?.getLong("locationId")?.takeIf { it > 0 }
    PermissionRequiredScreen(
        permissions = listOf(Manifest.permission.CAMERA),
        title = "Camera",
        rationale = "Photos of your items are queued for AI detection.",
        onAllGranted = { PhotoScanCaptureScreen(container, locationId, onBack = { navController.popBackStack() }) },
        onCancel = { navController.popBackStack() },
    )
}
