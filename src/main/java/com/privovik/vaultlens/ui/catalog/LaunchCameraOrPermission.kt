package com.privovik.vaultlens.ui.catalog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import com.privovik.vaultlens.AppContainer

class LaunchCameraOrPermission(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val container: AppContainer,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraReceiptPath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Checked on every tap, because camera access can be revoked while the screen is open.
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
            // This path starts no capture. Any capture after a grant has to come from the
            // permission result handler.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
