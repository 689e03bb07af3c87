/*
 * Streams audio bytes to a gRPC speech recognizer and reports progress by assigning `state`, whose
 * setter forwards each value to the callback. The first offer opens the channel and request stream
 * and sends the streaming config, then audio; later offers send audio only while ready. Responses
 * build up `transcribedSequence`, whose last slot holds the current interim text; a final result
 * seals that slot and opens a new one. Finishing closes the request side and arms a watchdog that
 * forces completion if the server goes quiet, and each response received while finishing re-arms
 * it. `internalState` is shared by the caller, the gRPC observer and the watchdog job, and it
 * gates every step.
 */
package ir.brareren.ai.asr.core.transcriber.core

import ai.voice.asr.v1.SpeechOuterClass
import ai.voice.asr.v1.SpeechOuterClass.RecognitionConfig
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import io.grpc.ManagedChannel
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.stub.ClientCallStreamObserver
import io.grpc.stub.StreamObserver
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactory
import ir.brareren.ai.asr.core.transcriber.exception.ServerTranscribeException
import ir.brareren.ai.asr.core.transcriber.exception.ServerUnreachableException
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import ir.brareren.ai.asr.core.transcriber.model.temporalString
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_CANCELLED
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_COMPLETED_BY_PEER
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_ERROR
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_FINISHED_BY_CLIENT
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_FORCE_FINISHED_BY_TIMEOUT
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_INITIALIZED
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_READY
import ir.brareren.ai.asr.core.transcriber.utils.INTERNAL_STATE_RELEASED
import ir.brareren.ai.asr.core.transcriber.utils.TimerWatchDog
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringGroup
import timber.log.Timber

internal class TranscriberImpl(
    private val grpcFactory: GrpcFactory,
    private val configurations: TranscriberConfigurations,
) : Transcriber {
    /**
     * Release sets this to null, so state changes after release reach no one.
     */
    override var callback: TranscriberCallback = null
    override var state: TranscriberState = TranscriberState.Free
        /**
         * Every assignment is forwarded to the callback, even a repeat of the same value, on
         * whichever thread made it.
         */
        internal set(value) {
            field = value
            callback?.invoke(field)
        }

    /**
     * Volatile because it is written from the caller's thread and also from the response observer
     * and watchdog callbacks, which run on other threads.
     */
    @Volatile
    override var internalState: Int = INTERNAL_STATE_INITIALIZED

    /**
     * Starts with one null slot for the utterance in progress. Example: interim "a" gives [a],
     * final "ab" gives [ab., null], then interim "c" gives [ab., c].
     */
    private val transcribedSequence = mutableListOf<TemporalString?>(null)

    /**
     * Nulls are dropped so that the open, still-empty slot adds nothing; the rest are joined with
     * the configured separator.
     */
    internal fun getTranscribedText() : TemporalString =
        TemporalStringGroup(transcribedSequence.filterNotNull(), configurations.textSeparator)

    private val watchDog: TimerWatchDog = TimerWatchDog(configurations.completionTimeout)
    /**
     * Both are created by the first offer and set back to null by release.
     */
    private var managedChannel: ManagedChannel? = null
    private var requestObserver: StreamObserver<StreamingRecognizeRequest>? = null
    /**
     * Its monitor guards the session: responses, the timeout, cancel and release run one at a time,
     * each with its state report. Offers and finishing stay outside it, as the recorder makes them
     * under its own lock.
     */
    private val responseObserver = object : StreamObserver<SpeechOuterClass.StreamingRecognizeResponse> {
        @Synchronized
        override fun onNext(value: SpeechOuterClass.StreamingRecognizeResponse?) {
            // Like errors, responses after completion, timeout, cancel or release are ignored.
            if (internalState >= INTERNAL_STATE_COMPLETED_BY_PEER) return
            // A null response is not processed, but it still reports the text gathered so far.
            value?.let { processResult(it) }
            state = TranscriberState.TextReceived(getTranscribedText())
            // While finishing, each response shows that the server is still working, so the
            // completion timeout starts over.
            if (internalState == INTERNAL_STATE_FINISHED_BY_CLIENT) {
                refreshCompletionWatchDog()
            }
        }

        @Synchronized
        override fun onError(t: Throwable?) {
            if(internalState >= INTERNAL_STATE_COMPLETED_BY_PEER) return
            // The watchdog is stopped so that a pending timeout can't later report Completed over
            // this error.
            watchDog.cancel()
            internalState = INTERNAL_STATE_ERROR
            when {
                t is StatusRuntimeException && t.status.code == Status.Code.UNAVAILABLE ->
                    state = TranscriberState.Error(ServerUnreachableException())

                // An UNKNOWN status is logged but ends the session as Completed, not as an error.
                t is StatusRuntimeException && t.status.code == Status.Code.UNKNOWN -> {
                    Timber.e(t, "Transcribe Server Error: ${t.cause}")
                    state = TranscriberState.Completed()
                }

                t is StatusRuntimeException && t.status.code == Status.Code.INVALID_ARGUMENT -> {
                    Timber.e(t, "Transcribe Server Error: ${t.cause}")
                    state = TranscriberState.Error(ServerTranscribeException(cause = t))
                }

                else -> {
                    // `t` may be null here, which is why the cause is read with a safe call.
                    Timber.e(t, "Transcribe Server Error: ${t?.cause}")
                    state = TranscriberState.Error(ServerTranscribeException(cause = t))
                }
            }

        }

        @Synchronized
        override fun onCompleted() {
            if (internalState >= INTERNAL_STATE_COMPLETED_BY_PEER) return
            watchDog.cancel()
            internalState = INTERNAL_STATE_COMPLETED_BY_PEER
            state = TranscriberState.Completed()
        }
    }

    override fun offer(bytes: ByteArray) {
        when (internalState) {
            // The state is set to ready before `offerSend` because it sends only in that state.
            // The config message must go out before any audio on the stream.
            INTERNAL_STATE_INITIALIZED -> {
                initChannelIfNeeded()
                internalState = INTERNAL_STATE_READY
                state = TranscriberState.Loading
                handleIllegalState {
                    requestObserver?.onNext(
                        StreamingRecognizeRequest.newBuilder()
                            .setStreamingConfig(streamingConfig)
                            .build()
                    )
                }
                offerSend(bytes)
            }

            // Offers in any other state are dropped without notice: finishing, cancelled, errored
            // or released.
            INTERNAL_STATE_READY -> {
                offerSend(bytes)
            }
        }
    }

    /**
     * The flag is stored even when nothing is sent. If nothing was offered yet, or the session
     * already left ready, finishing does nothing else.
     */
    override fun offeringFinished(ignoreTimeOut: Boolean) {
        this.ignoreTimeOut = ignoreTimeOut
        if (internalState == INTERNAL_STATE_READY) {
            finishTransmission()
        }
    }

    /**
     * The watchdog job reads this when it fires, so the value from the last `offeringFinished`
     * call wins.
     */
    private var ignoreTimeOut = false

    private fun finishTransmission() {
        // Leaving ready first stops any further offer from sending audio on the stream that is
        // about to close.
        internalState = INTERNAL_STATE_FINISHED_BY_CLIENT
        handleIllegalState {
            requestObserver?.onCompleted()
        }
        // The timeout is armed now. If no response arrives in time, the job forces Completed with
        // the text so far.
        refreshCompletionWatchDog()
    }

    /**
     * This runs under the observer's monitor, so it can't interleave with a response being
     * handled.
     */
    override fun offeringCancelled() = synchronized(responseObserver) {
        internalState = INTERNAL_STATE_CANCELLED
        watchDog.cancel()
        state = TranscriberState.Cancelled
    }

    private fun initChannelIfNeeded() {
        if (managedChannel == null) managedChannel = grpcFactory.createManagedChannel()
        // The request observer is bound to `responseObserver`, so all server replies land in its
        // handlers.
        if (requestObserver == null)
            requestObserver = grpcFactory.createRequestObserver(managedChannel!!, responseObserver)
    }

    internal fun refreshCompletionWatchDog() {
        // On timeout the session counts as completed with the text so far, unless finishing asked
        // to ignore the timeout or the session has left finishing while the job waited.
        watchDog.refresh { synchronized(responseObserver) {
            if (!ignoreTimeOut && internalState == INTERNAL_STATE_FINISHED_BY_CLIENT) {
                internalState = INTERNAL_STATE_FORCE_FINISHED_BY_TIMEOUT
                state = TranscriberState.Completed()
            }
        } }
    }

    /**
     * Released is set first, under the monitor. Any error that the cancel below triggers then
     * arrives after the lock is freed and is ignored.
     */
    override fun release() = synchronized(responseObserver) {
        internalState = INTERNAL_STATE_RELEASED
        (requestObserver as? ClientCallStreamObserver<*>)?.let {
            it.cancel("Cancelled by client.", null)
        }
        requestObserver = null

        // `shutdown` is orderly, but the call on it was already cancelled above.
        managedChannel?.shutdown()
        managedChannel = null

        watchDog.cancel()
        callback = null
    }

    /**
     * Blank text is skipped so that an empty interim result can't wipe out the open slot.
     */
    internal fun processResult(value: StreamingRecognizeResponse) {
        val temporalString = value.temporalString

        if (!temporalString.isBlank()) {
            // Only the first result decides whether the utterance is final.
            if (value.getResults(0).isFinal) {
                // A final result is stored with a period appended, and a new null slot opens for
                // the next utterance.
                transcribedSequence[transcribedSequence.size - 1] = temporalString + "."
                transcribedSequence += null
            } else {
                transcribedSequence[transcribedSequence.size - 1] = temporalString
            }
        }
    }

    companion object {
        /**
         * Offered bytes must be 16-bit linear PCM, 16000 Hz, mono. Recognition runs in Persian
         * (Iran).
         */
        private val config =
            RecognitionConfig.newBuilder()
                .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                .setSampleRateHertz(16000)
                .setEnableSeparateRecognitionPerChannel(true)
                .setAudioChannelCount(1)
                .setLanguageCode("fa-IR")
                .build()

        /**
         * Interim results keep the open slot updated. With single-utterance off, the server keeps
         * recognizing across pauses until the client closes.
         */
        private val streamingConfig =
            SpeechOuterClass.StreamingRecognitionConfig.newBuilder()
                .setConfig(config)
                .setSingleUtterance(false)
                .setInterimResults(true)
                .build()
    }

    /**
     * The `IllegalStateException` that a stream call can throw is logged as a warning and not
     * passed to the caller.
     */
    private fun handleIllegalState(block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
    }

    /**
     * `ByteString.copyFrom` copies the array, so the caller may reuse its buffer once this
     * returns.
     */
    private fun offerSend(bytes: ByteArray) {
        if (internalState == INTERNAL_STATE_READY) {
            handleIllegalState {
                requestObserver?.onNext(
                    StreamingRecognizeRequest.newBuilder()
                        .setAudioContent(ByteString.copyFrom(bytes))
                        .build()
                )
            }
        }
    }
}
