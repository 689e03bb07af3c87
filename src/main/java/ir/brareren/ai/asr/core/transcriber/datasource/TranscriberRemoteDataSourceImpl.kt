package ir.brareren.ai.asr.core.transcriber.datasource

import ir.brareren.ai.asr.core.transcriber.core.Transcriber
import ir.brareren.ai.asr.core.transcriber.core.factory.TranscriberFactory
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_COMPLETED_BY_PEER
import ir.brareren.ai.asr.model.temporal.TemporalString

internal class TranscriberRemoteDataSourceImpl(
    private val transcriberFactory: TranscriberFactory
) : TranscriberRemoteDataSource {

    /**
     * Assigning a callback while a transcriber exists immediately reports that transcriber's
     * current state.
     */
    override var stateCallback: ((state: TranscriberState) -> Unit)? = null
        set(value) {
            field = value
            transcriber?.let { value?.invoke(it.state) }
        }

    override var currentTranscribedText: TemporalString = TemporalString.empty
        private set

    private var transcriber: Transcriber? = null

    /**
     * The first offer after creation or after a finished session starts a new transcriber, with no
     * text yet.
     */
    override fun offer(bytes: ByteArray) {
        createTranscriberIfNeeded()
        transcriber?.offer(bytes)
    }

    /**
     * Does nothing when no transcriber is active.
     */
    override fun offeringFinished(ignoreTimeOut: Boolean) {
        transcriber?.offeringFinished(ignoreTimeOut)
    }

    override fun offeringCancelled() {
        transcriber?.offeringCancelled()
    }

    private fun createTranscriberIfNeeded() {
        if (transcriber == null) {
            currentTranscribedText = TemporalString.empty
            val newTranscriber = transcriberFactory.createTranscriber()
            newTranscriber.callback = { state ->
                when (state) {
                    is TranscriberState.Free -> {
                        send(state)
                    }
                    is TranscriberState.Loading -> {
                        send(state)
                    }
                    is TranscriberState.TextReceived -> {
                        currentTranscribedText = state.text
                        send(state)
                    }
                    is TranscriberState.Completed -> {
                        // The completed state carries the last received text rather than its own.
                        state.text = currentTranscribedText
                        // Completed, error and cancelled states end the session, so the next offer
                        // creates a new transcriber. Dropped before sending, so a callback assigned
                        // from this state's listener is not handed the ended session's state again.
                        transcriber = null
                        send(state)
                        newTranscriber.release()
                    }
                    is TranscriberState.Error -> {
                        // The error is reported only while the transcriber has not completed, been
                        // cancelled or released; otherwise it is dropped silently.
                        if(newTranscriber.internalState < INTERNAL_STATE_COMPLETED_BY_PEER)
                            send(state)
                        transcriber?.release()
                        transcriber = null
                    }
                    is TranscriberState.Cancelled -> {
                        send(state)
                        transcriber?.release()
                        transcriber = null
                    }
                }
            }
            // Assigned after the callback is set, so states reported during setup see a null
            // transcriber.
            transcriber = newTranscriber
        }
    }

    override fun release() {
        // Free is sent before the callback is cleared so the listener sees the reset.
        send(TranscriberState.Free)
        transcriber?.release()
        transcriber = null
        currentTranscribedText = TemporalString.empty
        stateCallback = null
    }

    private fun send(state: TranscriberState) {
        stateCallback?.invoke(state)
    }
}
