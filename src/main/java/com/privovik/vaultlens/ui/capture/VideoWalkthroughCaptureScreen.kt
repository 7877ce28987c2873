/*
 * Drives a CameraX video walkthrough. It binds the camera with a Recorder-backed VideoCapture and
 * starts a recording with audio into a new media file on tap. Recorder events then turn into
 * timer, error and saved-state updates. The remembered states are shared by the record button,
 * VideoRecordEventConsumer, the back handler and the disposable. discardOnFinalize is how a stop
 * on leaving the screen is told apart from a normal stop: it marks a file to delete when Finalize
 * arrives. handleRecordEvent takes the same states the consumer is built with plus the event.
 * handleBackPressed takes those of VideoWalkthroughBackHandler and stops an active recording
 * before navigating.
 */
package com.privovik.vaultlens.ui.capture

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.domain.model.Formatters
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Records a room walkthrough with audio into the vault and queues it for AI item extraction.
 */
@Composable
internal fun VideoWalkthroughCaptureScreen(container: AppContainer, locationId: Long?, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val previewView = remember { PreviewView(context) }
    val isRecording = remember { mutableStateOf(false) }
    // The duration on screen, in milliseconds. It is zeroed on Start and taken from the recorder's
    // stats on Status and Finalize.
    val recordingDurationMs = remember { mutableLongStateOf(0L) }
    // This and lastTickMs are stamped with elapsedRealtime, which is monotonic and unaffected by
    // wall-clock changes.
    val recordingStartMs = remember { mutableLongStateOf(0L) }
    val lastTickMs = remember { mutableLongStateOf(0L) }
    // The duration handed to queueWalkthroughAndNotify on Finalize, which receives this state with
    // it.
    val savedDurationMs = remember { mutableLongStateOf(0L) }
    // While non-null, the bottom panel shows SavedConfirmationContent instead of the recording
    // controls.
    val savedConfirmationPath = remember { mutableStateOf<String?>(null) }
    val recordingError = remember { mutableStateOf<String?>(null) }
    // Set by the back handler before it stops a recording. When Finalize arrives with this true,
    // the file is deleted without any error being shown.
    val discardOnFinalize = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    // Nulled right after each stop(), so a later back press or tap does not stop the same
    // recording twice.
    val activeRecording = remember { mutableStateOf<Recording?>(null) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val videoCapture = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val torchOn = remember { mutableStateOf(false) }
    // Keyed on locationId, so a new location builds a new flow. It is collected starting from an
    // empty path.
    val locationPath = remember(locationId) { container.inventoryRepository.observeLocationPath(locationId) }
        .collectAsState(initial = "")
    // Remembered per onBack, so the system back gesture and the scaffold's back button, given
    // onBackPressed below, share one handler and one exit path.
    val onBackPressed = remember(onBack) { VideoWalkthroughBackHandler(onBack, isRecording, discardOnFinalize, activeRecording) }
    BackHandler(onBack = onBackPressed)

    DisposableEffect(previewView) {
        // Keeps the display awake while the preview view is attached. The object returned next is
        // this effect's dispose result.
        previewView.keepScreenOn = true
        KeepScreenOnDisposable(previewView)
    }
    // Keyed on lifecycleOwner. A new owner disposes the previous binding and builds a fresh
    // VideoCapture.
    DisposableEffect(lifecycleOwner) {
        // A mutable boolean box from the Kotlin runtime. The same instance goes to the
        // asynchronous bind call and to the disposable returned below.
        val disposed = Ref.BooleanRef()
        val capture = VideoCapture.withOutput(Recorder.Builder().build())
        // Published so the record button can start recordings on the output of this use case.
        videoCapture.value = capture
        bindBackCamera(
            context, lifecycleOwner, previewView, capture, disposed,
            onBound = { provider, boundCamera ->
                cameraProvider.value = provider
                camera.value = boundCamera
            },
            onError = { recordingError.value = it },
        )
        // Returned as the effect's dispose result. It receives this DisposableEffectScope along
        // with the recording, camera, provider and capture states.
        VideoWalkthroughCaptureDisposable(disposed, this, discardOnFinalize, activeRecording, camera, cameraProvider, videoCapture)
    }

    CaptureCameraScaffold("Video Walkthrough", onBackPressed, snackbarHostState, previewView, recordingError.value) {
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
        ) {
            if (savedConfirmationPath.value != null) {
                SavedConfirmationContent(onBack, savedDurationMs, locationPath, savedConfirmationPath, recordingDurationMs)
            } else {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The timer turns red only while isRecording is true, which the Start event
                    // sets.
                    Text(
                        Formatters.formatDurationMillis(recordingDurationMs.longValue),
                        style = MaterialTheme.typography.headlineSmall,
                        color = if (isRecording.value) Color.Red else MaterialTheme.colorScheme.onSurface,
                    )
                    if (isSaving.value) CircularProgressIndicator()
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Flips the state first, then asks the bound camera to match it. The
                        // button is disabled until the camera is bound, so the call has a target.
                        OutlinedButton(
                            onClick = {
                                torchOn.value = !torchOn.value
                                camera.value?.cameraControl?.enableTorch(torchOn.value)
                            },
                            enabled = camera.value != null,
                        ) { Text(if (torchOn.value) "Torch Off" else "Torch On") }
                        // Disabled until the camera is bound and while a finished walkthrough is
                        // being saved.
                        Button(
                            onClick = {
                                val capture = videoCapture.value
                                if (isRecording.value) {
                                    // isRecording is not cleared here. handleRecordEvent clears it
                                    // on Finalize, so the label reads "Stop" until that event
                                    // arrives.
                                    activeRecording.value?.stop()
                                    activeRecording.value = null
                                } else if (capture != null) {
                                    // Each recording gets a new file under the "videos" media
                                    // folder.
                                    val outputFile = container.mediaStorageHelper.createMediaFile("videos", "walkthrough", "mp4")
                                    // Recording with audio requires the RECORD_AUDIO permission,
                                    // and CameraX throws if it is missing. Events arrive on the
                                    // main executor, so the consumer's state writes happen on the
                                    // main thread. maxDurationMs is passed as null here.
                                    activeRecording.value = capture.output
                                        .prepareRecording(context, FileOutputOptions.Builder(outputFile).build())
                                        .withAudioEnabled()
                                        .start(
                                            ContextCompat.getMainExecutor(context),
                                            VideoRecordEventConsumer(
                                                scope, isRecording, recordingDurationMs, recordingStartMs,
                                                savedConfirmationPath, recordingError, outputFile, discardOnFinalize,
                                                container, null, snackbarHostState, lastTickMs, isSaving,
                                                locationId, savedDurationMs,
                                            ),
                                        )
                                }
                            },
                            enabled = camera.value != null && !isSaving.value,
                        ) { Text(if (isRecording.value) "Stop" else "Record") }
                    }
                }
            }
        }
    }
}

/**
 * Start resets the timer, Status moves it on, and Finalize deletes a discarded or failed file, or
 * queues the finished walkthrough.
 */
internal fun handleRecordEvent(
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    recordingDurationMs: MutableLongState,
    recordingStartMs: MutableLongState,
    savedConfirmationPath: MutableState<String?>,
    recordingError: MutableState<String?>,
    outputFile: File,
    discardOnFinalize: MutableState<Boolean>,
    container: AppContainer,
    maxDurationMs: Long?,
    snackbarHostState: SnackbarHostState,
    lastTickMs: MutableLongState,
    isSaving: MutableState<Boolean>,
    locationId: Long?,
    savedDurationMs: MutableLongState,
    event: VideoRecordEvent,
) {
    // Taken once per event, before the type is known, so Start and Status share the same timestamp
    // source.
    val now = SystemClock.elapsedRealtime()
    // Converts nanoseconds to milliseconds with integer division: 2_500_000_000 ns gives 2500 ms.
    // Every event carries recording stats, so this is read for all types.
    val durationMs = event.recordingStats.recordedDurationNanos / 1_000_000L
    when (event) {
        is VideoRecordEvent.Start -> {
            isRecording.value = true
            recordingError.value = null
            recordingStartMs.longValue = now
            lastTickMs.longValue = now
            // Resets the shown timer so a new recording never starts from the previous duration.
            recordingDurationMs.longValue = 0L
        }
        is VideoRecordEvent.Status -> {
            lastTickMs.longValue = now
            // Status events move the timer forward using the recorder's own count, not wall-clock
            // time.
            recordingDurationMs.longValue = durationMs
        }
        is VideoRecordEvent.Finalize -> {
            isRecording.value = false
            recordingDurationMs.longValue = durationMs
            val failed = event.hasError()
            // Three outcomes. A discarded recording, with or without an error, is deleted
            // silently. A failure that was not discarded is deleted and reported. A clean, kept
            // recording is queued.
            if (discardOnFinalize.value || failed) {
                outputFile.delete()
                if (failed && !discardOnFinalize.value) {
                    // The recorder's numeric error code goes into the message as is, and the
                    // scaffold shows it.
                    recordingError.value = "Recording failed (code ${event.error})"
                    scope.launch { showRecordingFailure(snackbarHostState, event) }
                }
            } else {
                // Queuing suspends, so it runs in the screen scope. It receives the duration taken
                // from this Finalize event's stats.
                scope.launch {
                    queueWalkthroughAndNotify(
                        isSaving, container, outputFile, locationId, durationMs,
                        snackbarHostState, savedDurationMs, savedConfirmationPath,
                    )
                }
            }
        }
        else -> Unit
    }
}

/** A recording in progress is stopped and its file discarded before leaving. */
internal fun handleBackPressed(
    onBack: () -> Unit,
    isRecording: MutableState<Boolean>,
    discardOnFinalize: MutableState<Boolean>,
    activeRecording: MutableState<Recording?>,
) {
    // Only an active recording needs stopping; otherwise the screen just leaves.
    if (isRecording.value) {
        // Set before stop(), so the Finalize event that follows later already sees the discard
        // flag.
        discardOnFinalize.value = true
        activeRecording.value?.stop()
        activeRecording.value = null
    }
    // Called at once, without waiting for Finalize. Deleting the discarded file is left to the
    // event consumer.
    onBack()
}
