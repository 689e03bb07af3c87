/*
 * Defines the states a voice transcriber reports as one sealed hierarchy of AsrState, covering the
 * recording phase and the transcription phase. States without data are singleton objects, and the
 * rest carry a duration, the transcribed text or the exception.
 */
package ir.brareren.ai.asr.model.state

import ir.brareren.ai.asr.model.temporal.TemporalString

sealed class VoiceTranscriberState : AsrState {
    /**
     * The singleton objects print as their simple class name, such as "Recording".
     */
    override fun toString(): String = javaClass.simpleName
    object Free : VoiceTranscriberState()
    object Recording : VoiceTranscriberState()
    object Loading : VoiceTranscriberState()
    object RecordCanceledByDurationLimit : VoiceTranscriberState()
    object RecordCancelled : VoiceTranscriberState()
    /**
     * The recording's stop and pause states carry a duration and whether transcription is still
     * running.
     */
    data class RecordPaused(
        val currentDuration: Long,
        val stillTranscribing: Boolean
    ) : VoiceTranscriberState()

    data class RecordFinished(
        val totalDuration: Long,
        val stillTranscribing: Boolean
    ) : VoiceTranscriberState()

    data class RecordError(val e: Exception) : VoiceTranscriberState()
    object TranscribeCanceled : VoiceTranscriberState()
    /**
     * Carries the text received so far, while TranscribeFinished carries the final text.
     */
    data class TextReceived(
        val text: TemporalString
    ) : VoiceTranscriberState()

    data class TranscribeFinished(val text: TemporalString) : VoiceTranscriberState()
    data class TranscribePaused(val text: TemporalString) : VoiceTranscriberState()

    data class TranscribeError(val e: Exception) : VoiceTranscriberState()


}
