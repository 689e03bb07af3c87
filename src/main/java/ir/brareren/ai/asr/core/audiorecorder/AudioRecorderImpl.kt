package ir.brareren.ai.asr.core.audiorecorder

import android.net.Uri

import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecorderState
import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecordingProgress
import ir.brareren.ai.asr.core.audiorecorder.utils.calculateAmplitude
import ir.brareren.ai.asr.core.audiorecorder.wave.WaveRecorder
import ir.brareren.ai.asr.core.audiorecorder.wave.WaveRecorderCallback

/**
 * Implementation of [AudioRecorder] that manages audio recording operations
 *
 * @property configurations Configuration settings for audio recording
 * @property waveRecorder The underlying WAV file recorder
 */
internal class AudioRecorderImpl(
    private val configurations: AudioRecorderConfigurations,
    private val waveRecorder: WaveRecorder,
) : AudioRecorder, WaveRecorderCallback {
    override var state: AudioRecorderState = AudioRecorderState.Free
        private set

    override var recordingState: AudioRecordingProgress? = null
        private set

    // A newly set callback immediately receives the current state
    override var stateCallback: AudioRecorderStateCallback? = null
        set(value) {
            field = value
            value?.invoke(state)
        }
    override var recordingStateCallback: AudioRecordingProgressStateCallback? = null
    /**
     * Reference amplitude computed from a buffer-sized array of constant bytes, used as the
     * maximum in progress reports.
     */
    private val maxAmplitude by lazy {
        ByteArray(configurations.bufferSize) { 5 }.calculateAmplitude()
    }

    /**
     * Every assignment, even of the same value, pushes a matching external state or progress
     * update.
     */
    private var internalState: Int = STATE_FREE
        set(value) {
            field = value
            updateExternalState(value)
        }
    private var currentByteCount: Long = 0
    private var currentBytes = byteArrayOf()
    private var currentAmp = 0
    private var lastError: Exception? = null
    /**
     * Milliseconds recorded so far. For example 32000 bytes at a byte rate of 16000 gives 2000 ms.
     */
    private val currentDuration
        get() = (currentByteCount.toDouble() * 1000 / configurations.byteRate).toLong()

    @Synchronized
    override fun onRecording(data: ByteArray, amplitude: Int) {
        // Chunks arriving after cancel or pause are ignored so a cancelled or paused session never
        // reports recording again. Synchronized with pause(), so a chunk read just before it is
        // handed on whole before pausing finishes the transcriber's stream, never during it.
        if (internalState != STATE_CANCELLED && internalState != STATE_PAUSED) {
            currentByteCount += data.size
            currentBytes = data
            currentAmp = amplitude
            internalState = STATE_RECORDING
        }
    }

    override fun onRecordingFinished() {
        // Relies on the constant order: only free, recording and paused can become finished, so a
        // late finish never overrides cancel, error or an earlier finish.
        if (internalState < STATE_FINISHED) {
            val isRecordingDurationShort = currentDuration < configurations.recordingDurationThreshold
            internalState = if (isRecordingDurationShort) STATE_FINISHED_BY_SHORT_DURATION else STATE_FINISHED
        }
    }

    override fun start(uri: Uri?) {
        handleExceptions {
            // The callback is attached before the byte count and state are reset and the recorder
            // started, so the first chunk is already counted from zero, even after a cancel.
            waveRecorder.callback = this
            currentByteCount = 0
            internalState = STATE_FREE
            waveRecorder.start(uri)
        }
    }

    override fun stop() {
        handleExceptions {
            waveRecorder.stop()
        }
    }

    @Synchronized
    override fun pause() {
        handleExceptions {
            // Internal state changes before the recorder call, so listeners see paused even if the
            // recorder call then throws and the state becomes error.
            internalState = STATE_PAUSED
            waveRecorder.pause()
        }
    }

    override fun resume() {
        handleExceptions {
            // The progress that resuming reports carries no audio, so the chunk from before the
            // pause is not handed on a second time.
            currentBytes = byteArrayOf()
            internalState = STATE_RECORDING
            waveRecorder.resume()
        }
    }

    override fun cancel() {
        handleExceptions {
            internalState = STATE_CANCELLED
            waveRecorder.cancel()
        }
    }

    override fun release() {
        handleExceptions {
            stop()
            waveRecorder.release()
            // Reset to free happens after stop and release, so a finish reported during stop is
            // emitted first.
            internalState = STATE_FREE
            // Clearing the callback last lets listeners see the free state before detaching.
            stateCallback = null
        }
    }

    /**
     * Any failure is recorded, reported as error, then the recorder is released; release reuses
     * this handler, so a failing release reaches it again.
     */
    private fun handleExceptions(block: () -> Unit) {
        try {
            block.invoke()
        } catch (e: Exception) {
            lastError = e
            internalState = STATE_ERROR
            release()
        }
    }

    private fun updateExternalState(internalState: Int) {
        if (internalState == STATE_RECORDING) {
            // Recording is emitted once per session, while progress is emitted for every chunk.
            if (state !is AudioRecorderState.Recording) {
                updateState(AudioRecorderState.Recording)
            }
            updateRecordingState(AudioRecordingProgress(currentBytes, currentAmp, maxAmplitude, currentDuration))
        } else {
            val state = when (internalState) {
                STATE_PAUSED -> AudioRecorderState.Paused(currentDuration)
                STATE_FINISHED -> AudioRecorderState.Finished(currentDuration)
                STATE_FINISHED_BY_SHORT_DURATION -> AudioRecorderState.CancelledByDurationLimit
                STATE_CANCELLED -> AudioRecorderState.Cancelled
                // lastError is always set just before this state is assigned.
                STATE_ERROR -> AudioRecorderState.Error(lastError!!)
                STATE_FREE -> AudioRecorderState.Free
                else -> throw IllegalStateException("non handled internal state: $internalState")
            }
            updateState(state)
        }
    }

    private fun updateState(newState: AudioRecorderState) {
        state = newState
        stateCallback?.invoke(newState)
    }

    private fun updateRecordingState(newState: AudioRecordingProgress?) {
        recordingState = newState
        newState?.let { recordingStateCallback?.invoke(it) }
    }

    private companion object {
        const val STATE_FREE = 0
        const val STATE_RECORDING = 1
        const val STATE_PAUSED = 2
        const val STATE_FINISHED = 3
        const val STATE_FINISHED_BY_SHORT_DURATION = 4
        const val STATE_CANCELLED = 5
        const val STATE_ERROR = 6
    }
}
