/*
 * Opens the video walkthrough capture for a route entry. It asks for both camera and microphone
 * permission first and turns the location id into a nullable value. Leaving the capture or
 * cancelling the request pops this entry.
 */
package com.privovik.vaultlens.ui.navigation

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.capture.VideoWalkthroughCaptureScreen
import com.privovik.vaultlens.ui.permissions.PermissionRequiredScreen

/** Route capture/video/{locationId}; -1 stands for no location. */
@Composable
fun captureVideoContent(container: AppContainer, navController: NavHostController, entry: NavBackStackEntry) {
    // -1, and also 0, become null; only a positive id reaches the capture screen as a location.
    val locationId = entry.arguments?.getLong("locationId")?.takeIf { it > 0 }
    // Unlike the photo and OCR routes, this route also requests RECORD_AUDIO, because the
    // recording includes narration.
    PermissionRequiredScreen(
        permissions = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
        title = "Camera & Microphone",
        rationale = "A walkthrough is recorded with your narration, so the AI can list the items in the room.",
        onAllGranted = { VideoWalkthroughCaptureScreen(container, locationId, onBack = { navController.popBackStack() }) },
        onCancel = { navController.popBackStack() },
    )
}
