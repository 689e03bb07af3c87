package ir.brareren.ai.asr.core.audiorecorder.exception

/**
 * Exception thrown when the specified output file path is not found or is invalid.
 *
 * @param message An optional message describing the error in more detail.
 * @param cause An optional underlying exception that triggered this exception.
 */
class OutputPathNotFoundException(message: String? = null, cause: Throwable? = null) : AudioRecorderException(message, cause)
