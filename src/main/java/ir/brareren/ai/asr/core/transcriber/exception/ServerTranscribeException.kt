/*
 * Exception subtype for transcriber errors; message and cause default to null.
 */
package ir.brareren.ai.asr.core.transcriber.exception

class ServerTranscribeException(message: String? = null, cause: Throwable? = null) :
    TranscriberException(message, cause)
