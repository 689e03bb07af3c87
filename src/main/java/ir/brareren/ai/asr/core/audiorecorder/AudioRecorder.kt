package ir.brareren.ai.asr.core.audiorecorder

import android.net.Uri

import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecorderState
import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecordingProgress

/**
 * Represents a contract for controlling audio recording operations.
 */
internal interface AudioRecorder {
    /**
     * Audio recording current state.
     * */
    val state: AudioRecorderState

    /**
     * In recording progress state.
     * */
    val recordingState: AudioRecordingProgress?

    /**
     * Callback for knowing [state] changes. sync with [state] value.
     * */
    var stateCallback: AudioRecorderStateCallback?

    /**
     * Callback for knowing [recordingState] changes. sync with [recordingState] value.
     * */
    var recordingStateCallback: AudioRecordingProgressStateCallback?

    /**
     * Starts recording to the specified [uri].
     * */
    fun start(uri: Uri? = null)

    /**
     * Stops recording.
     * */
    fun stop()

    /**
     * Pauses recording.
     * */
    fun pause()

    /**
     * Resume recording.
     * */
    fun resume()

    /**
     * Cancels recording.
     * */
    fun cancel()

    /**
     * Release necessary objects.
     * */
    fun release()
}
