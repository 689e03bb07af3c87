/*
 * Another transcriber exception subtype, also with null message and cause by default.
 */
package ir.brareren.ai.asr.core.transcriber.exception

class ServerUnreachableException(message: String? = null, cause: Throwable? = null) :
    TranscriberException(message, cause)
