/*
 * WaveRecorder records microphone PCM through AudioRecord. It streams each chunk to an optional
 * file Uri and to the callback, then when recording ends it either writes a WAV header or deletes
 * the file if the recording was cancelled. start() builds the recorder and launches a read loop on
 * a lazily created scope. stop() and cancel() clear the flags that end that loop, and the loop's
 * finally block closes the file and reports the finish. release() clears the callback and cancels
 * the scope.
 */
package ir.brareren.ai.asr.core.audiorecorder.wave

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import androidx.core.net.toFile
import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.core.audiorecorder.utils.calculateAmplitude
import ir.brareren.ai.asr.core.audiorecorder.utils.closeSuspending
import ir.brareren.ai.asr.core.audiorecorder.utils.flushSuspending
import ir.brareren.ai.asr.core.audiorecorder.utils.outputStream
import ir.brareren.ai.asr.core.audiorecorder.utils.writeSuspending
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class WaveRecorder(
    private val defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    private val configurations: AudioRecorderConfigurations,
) {
    internal var callback: WaveRecorderCallback? = null
    private var coroutineScope: CoroutineScope? = null
    private var audioRecorder: AudioRecord? = null
    /**
     * The flags are volatile because callers write them while the read loop on defaultDispatcher
     * reads them.
     */
    @Volatile private var isRecording: Boolean = false
    @Volatile private var isPaused: Boolean = false
    @Volatile private var isCancelled: Boolean = false

    @SuppressLint("MissingPermission")
    internal fun start(uri: Uri? = null) {
        // A second start is ignored while the current AudioRecord is still initialized, so one
        // recorder never runs two loops.
        if (audioRecorder?.state != AudioRecord.STATE_INITIALIZED) {
            // Opened first, so a path that can't be written fails here, where the caller handles it.
            val outputStream = uri?.outputStream()
            val audioRecord = createAudioRecord(configurations)
            // Kept before it starts, so a failing start still leaves it for stop() to release.
            audioRecorder = audioRecord
            audioRecord.startRecording()
            isPaused = false
            isRecording = true

            getCoroutineScope()?.launch {
                try {
                    // The same buffer is reused for every full chunk, so callbacks must copy the
                    // data if they keep it beyond the call.
                    readRecorderData(configurations.bufferSize) { audioData ->
                        if (isRecording) {
                            outputStream?.writeSuspending(ioDispatcher, audioData)
                            callback?.onRecording(audioData, audioData.calculateAmplitude())
                        }
                    }
                } finally {
                    // Runs to its end even after release() cancelled the scope.
                    withContext(NonCancellable) {
                        outputStream?.flushSuspending(ioDispatcher)
                        outputStream?.closeSuspending(ioDispatcher)
                        // The flag is reset here so the next recording's file isn't deleted as
                        // well.
                        if (isCancelled) {
                            isCancelled = false
                            uri?.toFile()?.delete()
                        } else {
                            uri?.let {
                                WaveHeaderWriter(
                                    dispatcher = ioDispatcher,
                                    audioRecordingInfo = configurations,
                                    fileUri = it,
                                ).writeHeader()
                            }
                        }
                        // If release() already cleared the callback, no finish notification is
                        // delivered.
                        callback?.onRecordingFinished()
                    }
                }
            }
        }
    }

    internal fun stop() {
        isRecording = false
        isPaused = false
        // Only an initialized recorder is stopped and released, and any IllegalStateException,
        // such as stopping one that never started recording, is logged instead of thrown.
        if (audioRecorder?.state == AudioRecord.STATE_INITIALIZED) {
            handleIllegalState {
                audioRecorder?.apply {
                    stop()
                    release()
                }
            }
        }
    }

    internal fun pause() {
        isPaused = true
    }

    internal fun resume() {
        isPaused = false
    }

    /**
     * Setting the flag before stop() ensures the finally block sees it and deletes the file rather
     * than writing a header.
     */
    internal fun cancel() {
        isCancelled = true
        stop()
    }

    /**
     * The AudioRecord isn't touched here, so stop() or cancel() is still what frees the
     * microphone.
     */
    internal fun release() {
        callback = null
        isRecording = false
        isPaused = false
        isCancelled = false
        getCoroutineScope()?.cancel()
        coroutineScope = null
    }

    /**
     * After release() nulls the scope, the next start() gets a fresh one.
     */
    private fun getCoroutineScope(): CoroutineScope? {
        return coroutineScope
            ?: CoroutineScope(defaultDispatcher).also { coroutineScope = it }
    }

    private suspend fun readRecorderData(
        bufferSize: Int,
        block: suspend (ByteArray) -> Unit,
    ) {
        val audioData = ByteArray(bufferSize)
        while (isRecording) {
            val readSize = audioRecorder?.read(audioData, 0, bufferSize) ?: 0
            // Paused chunks are read but dropped, so the microphone keeps draining while nothing
            // is written or reported; failed and empty reads are skipped too, and a short read
            // hands on only the bytes it read.
            if (readSize <= 0 || isPaused) continue
            // With a bufferSize of 4096 and a read of 1000 bytes, a 1000-byte copy is passed on; a
            // full 4096-byte read passes the shared buffer itself.
            block(if (readSize < bufferSize) audioData.copyOf(readSize) else audioData)
        }
    }

    private fun handleIllegalState(block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
    }

    /**
     * The chunk size used by the read loop is also the internal buffer size given to AudioRecord.
     */
    private fun createAudioRecord(config: AudioRecorderConfigurations): AudioRecord {
        return AudioRecord(
            MediaRecorder.AudioSource.MIC,
            config.sampleRate,
            config.channels,
            config.audioEncoding,
            config.bufferSize,
        )
    }
}
