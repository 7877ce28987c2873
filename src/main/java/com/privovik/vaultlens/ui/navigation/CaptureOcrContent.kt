/*
 * Opens the serial-plate OCR camera screen for a route entry. It turns the route's placeholder
 * values into nullable ids and shows the screen behind the camera permission. Leaving the capture
 * and cancelling the permission request both pop this entry.
 */
package com.privovik.vaultlens.ui.navigation

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.capture.SerialOcrCaptureScreen
import com.privovik.vaultlens.ui.permissions.PermissionRequiredScreen

/** Route capture/ocr/{locationId}?itemId=; -1 stands for no location, and "" or -1 for no item. */
@Composable
fun captureOcrContent(container: AppContainer, navController: NavHostController, entry: NavBackStackEntry) {
    // takeIf { it > 0 } maps -1, and 0 as well, to null.
    val locationId = entry.arguments?.getLong("locationId")?.takeIf { it > 0 }
    // The item id travels as a string, so "" and non-numbers fail toLongOrNull, while 0 and
    // negative numbers fail takeIf. For example, "42" gives 42, and "" or "-1" gives null.
    val itemId = entry.arguments?.getString("itemId")?.toLongOrNull()?.takeIf { it > 0 }
    PermissionRequiredScreen(
        permissions = listOf(Manifest.permission.CAMERA),
        title = "Camera",
        rationale = "A photo of the serial or model plate is cropped and read by the AI.",
        onAllGranted = { SerialOcrCaptureScreen(container, locationId, itemId, onBack = { navController.popBackStack() }) },
        onCancel = { navController.popBackStack() },
    )
}
