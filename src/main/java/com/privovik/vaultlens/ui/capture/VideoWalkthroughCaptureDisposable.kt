package com.privovik.vaultlens.ui.capture

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * DisposableEffect cleanup: marks the effect disposed, flags the pending
 * recording for discard, stops the recording, turns the torch off and
 * unbinds the camera when the composable leaves composition. Each cleanup
 * step runs independently so a failure in one does not skip the others.
 */
internal class VideoWalkthroughCaptureDisposable(
    private val disposed: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val discardOnFinalize: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
    private val camera: MutableState<Camera?>,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
    private val videoCapture: MutableState<VideoCapture<Recorder>?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, before any cleanup step can throw past it.
        disposed.element = true
        // Raised before stop() so the flag is already true by the time a finalize event from this
        // stop is handled.
        discardOnFinalize.value = true
        // Each step is wrapped in runCatching, so a failure is swallowed and the next step still
        // runs.
        scope.runCatching { activeRecording.value?.stop() }
        scope.runCatching { camera.value?.cameraControl?.enableTorch(false) }
        scope.runCatching { cameraProvider.value?.unbindAll() }
        // References are dropped only after stopping and unbinding.
        activeRecording.value = null
        camera.value = null
        videoCapture.value = null
    }
}
