package ir.brareren.ai.asr.core.audiorecorder.exception

/**
 * Base of the failures that end an audio recording.
 */
open class AudioRecorderException(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
