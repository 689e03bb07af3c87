package ir.brareren.ai.asr.core.transcriber.model

import ir.brareren.ai.asr.model.temporal.TemporalString

/**
 * States exposed to the client; each internal state constant maps onto one of these.
 */
sealed class TranscriberState {

    // Transcriber created and started the handshake with the server
    object Free : TranscriberState()

    // Handshake done and the client is ready to start recording:
    object Loading : TranscriberState()

    // A new text is ready for the client to read.
    // This text can come as partial response or after the end event is triggered from the server
    data class TextReceived(val text: TemporalString) : TranscriberState()

    // Any kind of error raised due to transcriber functionalities, server,
    // socket or anything that leaves transcriber un-workable.
    data class Error(val e: Exception) : TranscriberState()

    // The final state after a successful session has finished normally.
    // Gives the client the ability to see what is the total text of the session:
    class Completed : TranscriberState() {
        /**
         * Mutable so the full session text can be filled in after the instance is created.
         */
        var text: TemporalString = TemporalString.empty
    }

    // This state is meant to be the result when a session should be cancelled asap.
    // (e.g. the user presses the cancel button)
    object Cancelled : TranscriberState()

    /**
     * Prints just the state name, so the text or error is left out of logs.
     */
    override fun toString(): String {
        return javaClass.simpleName
    }
}
