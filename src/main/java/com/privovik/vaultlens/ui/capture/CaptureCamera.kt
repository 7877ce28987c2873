package com.privovik.vaultlens.ui.capture

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Binds a preview on [previewView] and [useCase] to the back camera for [lifecycleOwner]. Nothing
 * is bound once [disposed] is set; without a usable camera [onError] gets a message saying so.
 */
internal fun bindBackCamera(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    useCase: UseCase,
    disposed: Ref.BooleanRef,
    onBound: (ProcessCameraProvider, Camera) -> Unit,
    onError: (String) -> Unit,
) {
    val report: (Throwable) -> Unit = { onError("Camera unavailable: ${it.message ?: it.javaClass.simpleName}") }
    // getInstance itself throws when no camera implementation is configured.
    runCatching {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            runCatching {
                val provider = providerFuture.get()
                if (!disposed.element) {
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    provider.unbindAll()
                    onBound(provider, provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, useCase))
                }
            }.onFailure(report)
        }, ContextCompat.getMainExecutor(context))
    }.onFailure(report)
}

/** An ImageCapture bound with a preview while the caller stays composed; binding errors go to [cameraError]. */
@Composable
internal fun rememberBoundImageCapture(previewView: PreviewView, cameraError: MutableState<String?>): ImageCapture {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val imageCapture = remember { ImageCapture.Builder().build() }
    DisposableEffect(lifecycleOwner) {
        val disposed = Ref.BooleanRef()
        bindBackCamera(context, lifecycleOwner, previewView, imageCapture, disposed, { _, _ -> }, { cameraError.value = it })
        onDispose { disposed.element = true }
    }
    return imageCapture
}

/** Shutter: writes one photo into [file], then calls [onSaved] or [onError] on the main thread. */
internal fun takePhoto(
    context: Context,
    imageCapture: ImageCapture,
    file: File,
    onSaved: () -> Unit,
    onError: (ImageCaptureException) -> Unit,
) {
    imageCapture.takePicture(
        ImageCapture.OutputFileOptions.Builder(file).build(),
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = onSaved()
            override fun onError(exception: ImageCaptureException) = onError(exception)
        },
    )
}

/** Full-screen camera preview with a back button, snackbars, an error line and the mode's own [overlay]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CaptureCameraScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    previewView: PreviewView,
    errorText: String?,
    overlay: @Composable BoxScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Black),
        ) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            errorText?.let {
                Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp))
            }
            overlay()
        }
    }
}
