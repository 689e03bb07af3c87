package ir.brareren.ai.asr.core.transcriber.exception

/**
 * Base of the failures that end a transcription session.
 */
open class TranscriberException(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
