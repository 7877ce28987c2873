package com.privovik.vaultlens.ui.capture

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.ui.components.ItemThumbnail
import com.privovik.vaultlens.util.generateThumbnail
import java.io.File
import kotlinx.coroutines.launch

/**
 * Each shutter press saves one photo into the vault and queues it for AI item detection.
 */
@Composable
internal fun PhotoScanCaptureScreen(container: AppContainer, locationId: Long?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val previewView = remember { PreviewView(context) }
    val capturedCount = remember { mutableIntStateOf(0) }
    val lastCapturedPath = remember { mutableStateOf("") }
    val cameraError = remember { mutableStateOf<String?>(null) }
    val imageCapture = rememberBoundImageCapture(previewView, cameraError)

    CaptureCameraScaffold("Photo Scan", onBack, snackbarHostState, previewView, cameraError.value) {
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (lastCapturedPath.value.isNotEmpty()) {
                ItemThumbnail(
                    path = lastCapturedPath.value,
                    mediaStorageHelper = container.mediaStorageHelper,
                    modifier = Modifier.size(56.dp),
                    contentDescription = "Last photo",
                )
            }
            Button(onClick = {
                val photoFile = container.mediaStorageHelper.createCaptureFile()
                // The snackbar in handleImageSaved suspends, so the shutter never waits for it.
                takePhoto(
                    context, imageCapture, photoFile,
                    onSaved = {
                        scope.launch {
                            handleImageSaved(container, photoFile, locationId, snackbarHostState, capturedCount, lastCapturedPath)
                        }
                    },
                    onError = { scope.launch { showCaptureFailure(snackbarHostState, it) } },
                )
            }) { Text("Capture") }
            Text("${capturedCount.intValue} queued", color = Color.White)
        }
    }
}

/** Queues [photoFile] as a PHOTO_SCAN job; the result is its thumbnail path, or its own path without one. */
internal suspend fun queuePhotoScanJob(container: AppContainer, photoFile: File, locationId: Long?): Result<String> = runCatching {
    val relPath = container.mediaStorageHelper.toRelativePath(photoFile)
    val thumbPath = container.mediaStorageHelper.generateThumbnail(photoFile)
    container.inventoryRepository.enqueueAnalysisJob(
        locationId = locationId,
        jobType = AnalysisJobType.PHOTO_SCAN,
        mediaPath = relPath,
        mimeType = "image/jpeg",
    )
    thumbPath ?: relPath
}
