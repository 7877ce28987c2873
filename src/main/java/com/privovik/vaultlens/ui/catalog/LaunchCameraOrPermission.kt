/*
 * Starts a receipt photo capture, asking for camera permission first if it is missing. When
 * permission is already granted, launchReceiptCameraCapture creates a capture file, records its
 * path in shared state and hands the camera app a content URI for it. When permission is missing,
 * only the permission request is launched, and its launcher's result callback decides what happens
 * next. The pending path state is the link between launching the camera and handling its Boolean
 * result.
 */
package com.privovik.vaultlens.ui.catalog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.privovik.vaultlens.AppContainer

class LaunchCameraOrPermission(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val container: AppContainer,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraReceiptPath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The permission is checked on every call, so a permission revoked in system settings
        // sends the flow back to the request.
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            launchReceiptCameraCapture(
                container = container,
                context = context,
                takePictureLauncher = takePictureLauncher,
                pendingCameraReceiptPath = pendingCameraReceiptPath
            )
        } else {
            // This branch does not open the camera. A grant reported to the permission launcher
            // has to start the capture itself.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}

/**
 * Starts the camera app on a fresh capture file; the result handler attaches it as a receipt.
 */
fun launchReceiptCameraCapture(
    container: AppContainer,
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraReceiptPath: MutableState<String?>
) {
    // Each call creates a new file, so repeated taps leave one file per launch.
    val file = container.mediaStorageHelper.createCaptureFile()
    // The path must be stored before launching, because the take-picture result returns only a
    // Boolean and gives no file location.
    pendingCameraReceiptPath.value = file.absolutePath
    // FileProvider.getUriForFile throws unless a provider with the authority packageName plus
    // ".fileprovider" is declared and configured to cover the capture file's directory.
    takePictureLauncher.launch(
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    )
}
