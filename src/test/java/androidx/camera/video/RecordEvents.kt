package androidx.camera.video

import java.io.File

// CameraX builds its recording events through package-private factories; tests reach them from
// the same package to feed a recording's events without a camera.

fun recordStartEvent(file: File): VideoRecordEvent =
    VideoRecordEvent.start(FileOutputOptions.Builder(file).build(), stats(0L))

fun recordFinalizeEvent(file: File, durationMs: Long, error: Int = VideoRecordEvent.Finalize.ERROR_NONE): VideoRecordEvent {
    val options = FileOutputOptions.Builder(file).build()
    val results = OutputResults.of(android.net.Uri.fromFile(file))
    return if (error == VideoRecordEvent.Finalize.ERROR_NONE) {
        VideoRecordEvent.finalize(options, stats(durationMs), results)
    } else {
        VideoRecordEvent.finalizeWithError(options, stats(durationMs), results, error, RuntimeException("encoder"))
    }
}

private fun stats(durationMs: Long) =
    RecordingStats.of(durationMs * 1_000_000L, 0L, AudioStats.of(AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0L))
