/*
 * Copies a video's first audio track, sample by sample and without re-encoding, into a new MPEG-4
 * file in the cache directory. MediaExtractor reads the compressed samples of the selected track,
 * and MediaMuxer writes each one with its timestamp and flags to a single output track. The track
 * must be added before the muxer starts. Cleanup in finally stops the muxer only if it started,
 * then releases both objects. A missing input, no audio track, zero samples or any exception
 * deletes the output file and returns null.
 */
package com.privovik.vaultlens.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The video's first audio track as an .m4a in the cache directory, or null. */
suspend fun MediaStorageHelper.extractAudioTrackToM4a(videoFile: File): File? =
    withContext(Dispatchers.IO) { AudioTrackExtractor(videoFile, this@extractAudioTrackToM4a).extract() }

// Copies the first audio track of a video into an .m4a file in the cache directory.
internal class AudioTrackExtractor(
    private val videoFile: File,
    private val helper: MediaStorageHelper,
) {
    suspend fun extract(): File? {
        // A missing or empty input returns null before any file or native object is created.
        if (!videoFile.exists() || videoFile.length() <= 0L) return null
        val outFile = File(
            helper.context.cacheDir,
            "vaultlens_audio_${System.currentTimeMillis()}.m4a",
        )

        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var muxerStarted = false

        try {
            extractor.setDataSource(videoFile.absolutePath)
            var audioTrackIndex = -1
            var audioFormat: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                // With orEmpty, a format that has no MIME key counts as non-audio.
                val mime = fmt.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i
                    audioFormat = fmt
                    break
                }
            }
            if (audioTrackIndex < 0 || audioFormat == null) {
                runCatching { outFile.delete() }
                return null
            }

            extractor.selectTrack(audioTrackIndex)
            // The muxer is created only once an audio track exists, so a video without audio never
            // creates it.
            muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outTrack = muxer.addTrack(audioFormat)
            muxer.start()
            muxerStarted = true

            // Clamped to 64 KiB–1 MiB: a reported 8192 gives 64 KiB, 4 MiB gives 1 MiB, and a
            // missing key gives 256 KiB.
            val bufferSize = if (audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceIn(64 * 1024, 1024 * 1024)
            } else {
                256 * 1024
            }
            val buffer = ByteBuffer.allocate(bufferSize)
            val bufferInfo = MediaCodec.BufferInfo()
            var wrote = 0

            while (true) {
                val sampleSize = extractor.readSampleData(buffer, 0)
                if (sampleSize < 0) break
                bufferInfo.offset = 0
                bufferInfo.size = sampleSize
                // Negative sample times are clamped to zero before writing.
                bufferInfo.presentationTimeUs = extractor.sampleTime.coerceAtLeast(0L)
                bufferInfo.flags = extractor.sampleFlags
                muxer.writeSampleData(outTrack, buffer, bufferInfo)
                wrote++
                extractor.advance()
            }

            // A track that yielded no samples leaves nothing worth keeping, so the file is
            // removed.
            if (wrote == 0) {
                runCatching { outFile.delete() }
                return null
            }
            return outFile
        } catch (e: Exception) {
            runCatching { outFile.delete() }
            return null
        } finally {
            // stop is called only on a started muxer, and each cleanup call is wrapped so one
            // failure does not skip the later releases.
            if (muxerStarted) {
                runCatching { muxer?.stop() }
            }
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }
}
