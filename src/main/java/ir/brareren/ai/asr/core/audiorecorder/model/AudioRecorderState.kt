package ir.brareren.ai.asr.core.audiorecorder.model

/**
 * Represents the different states of the audio recorder.
 */
sealed class AudioRecorderState {
    /** Indicates that the recorder is idle and not currently recording or paused. */
    object Free : AudioRecorderState()

    /** Indicates that the recorder is actively recording audio. */
    object Recording : AudioRecorderState()

    /**
     * Indicates that the recorder is paused.
     * @param currentDuration The total duration of the audio recorded so far.
     */
    data class Paused(val currentDuration: Long) : AudioRecorderState()

    /**
     * Indicates that the recorder has finished recording.
     * @param totalDuration The total duration of the recorded audio.
     */
    data class Finished(val totalDuration: Long) : AudioRecorderState()

    /** Indicates that the recording has been cancelled by reaching a maximum duration limit. */
    object CancelledByDurationLimit : AudioRecorderState()

    /** Indicates that the recording has been cancelled. */
    object Cancelled : AudioRecorderState()

    /**
     * Indicates that an error has occurred during recording.
     * @param e The exception that caused the error.
     */
    data class Error(val e: Exception) : AudioRecorderState()

    /**
     * Without this, objects such as Free or Recording would print their default class name with a
     * hash. This gives the bare simple name instead, e.g. "Recording". Data subclasses like Paused
     * still generate their own toString that includes their fields, because this override is not
     * final.
     */
    override fun toString(): String = this::class.java.simpleName
}
