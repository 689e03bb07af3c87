package ir.brareren.ai.asr

import android.Manifest
import android.net.Uri

import androidx.annotation.RequiresPermission

import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState

/**
 * The interface that is responsible to record and transcribe the voice in real-time.
 */
interface VoiceTranscriber : AsrEngine<VoiceTranscriberState> {

    /**
     * Function rather than property; recordingState carries the finer progress detail.
     */
    fun isInRecording(): Boolean

    /**
     * Length of the current recording as reported by the implementation.
     */
    val recordingDuration: Long

    /**
     * Null while no recording progress has been reported.
     */
    val recordingState: VoiceTranscriberRecordingProgressState?

    /**
     * [AsrStateCallback] to notify the recording states [VoiceTranscriberRecordingProgressState].
     */
    var recordingStateCallback: AsrStateCallback<VoiceTranscriberRecordingProgressState>?

    /**
     * Start record sound and transcribing it or start transcribing the audio file from given [Uri].
     * @param uri Optional Uri of audio file which is obtained from SAF
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    fun start(uri: Uri? = null)

    /**
     * Pause the process and go to [VoiceTranscriberState.PAUSED] state.
     */
    fun pause() : Boolean

    /**
     * Resume the process and go to [VoiceTranscriberState.TRANSCRIBING] state.
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    fun resume() : Boolean

    /**
     * Stop the process and go to [VoiceTranscriberState.FINISHED] state.
     * Calling this will not cause an exception.
     */
    fun stop()

    /**
     * Cancel the process and release the resources.
     * Calling this will not cause an exception.
     */
    fun cancel()
}
