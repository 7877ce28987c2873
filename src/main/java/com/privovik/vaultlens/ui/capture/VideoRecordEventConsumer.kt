/*
 * Adapts CameraX's Consumer callback to the top-level handleRecordEvent function. The constructor
 * receives shared Compose state holders, not snapshots of their values, so the handler reads
 * current values when each event arrives, and its writes reach the screen. The output file,
 * maximum duration and location id stay fixed for the life of one consumer.
 */
package com.privovik.vaultlens.ui.capture

import androidx.camera.video.VideoRecordEvent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.util.Consumer
import com.privovik.vaultlens.AppContainer
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Event consumer for the CameraX video recording lifecycle. Forwards each
 * [VideoRecordEvent] together with the captured screen state to the handler.
 */
internal class VideoRecordEventConsumer(
    private val scope: CoroutineScope,
    private val isRecording: MutableState<Boolean>,
    private val recordingDurationMs: MutableLongState,
    private val recordingStartMs: MutableLongState,
    private val savedConfirmationPath: MutableState<String?>,
    private val recordingError: MutableState<String?>,
    private val outputFile: File,
    private val discardOnFinalize: MutableState<Boolean>,
    private val container: AppContainer,
    private val maxDurationMs: Long?,
    private val snackbarHostState: SnackbarHostState,
    private val lastTickMs: MutableLongState,
    private val isSaving: MutableState<Boolean>,
    private val locationId: Long?,
    private val savedDurationMs: MutableLongState,
) : Consumer<VideoRecordEvent> {
    /**
     * No filtering happens here: every event, whatever its kind, goes to the handler, which
     * decides how to react.
     */
    override fun accept(event: VideoRecordEvent) {
        // Named arguments tie the fifteen fields to the handler's parameters by name, so
        // reordering either list cannot swap two same-typed states such as the MutableLongState
        // ones.
        handleRecordEvent(
            scope = scope,
            isRecording = isRecording,
            recordingDurationMs = recordingDurationMs,
            recordingStartMs = recordingStartMs,
            savedConfirmationPath = savedConfirmationPath,
            recordingError = recordingError,
            outputFile = outputFile,
            discardOnFinalize = discardOnFinalize,
            container = container,
            maxDurationMs = maxDurationMs,
            snackbarHostState = snackbarHostState,
            lastTickMs = lastTickMs,
            isSaving = isSaving,
            locationId = locationId,
            savedDurationMs = savedDurationMs,
            event = event,
        )
    }
}
