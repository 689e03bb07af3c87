/*
 * Drives TranscriberImpl directly through a fake GrpcFactory. The fake swallows every request and
 * captures the response observer, so the test pushes responses by hand and reads the states the
 * callback collected. The responses are ones the stub service never sends: an empty response, and
 * a reply after a cancel. The channel targets an unused port, and no call goes through it because
 * requests go to the fake observer.
 */
package ir.brareren.ai.asr

import ai.voice.asr.v1.SpeechOuterClass.SpeechRecognitionAlternative
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognitionResult
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import ai.voice.asr.v1.SpeechOuterClass.WordInfo
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.stub.StreamObserver
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.transcriber.core.TranscriberImpl
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactory
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The transcriber with its responses handed in by the test, for replies the stand-in service never gives. */
class TranscriberTest {

    private class Factory : GrpcFactory {
        lateinit var responses: StreamObserver<StreamingRecognizeResponse>

        override fun createManagedChannel(): ManagedChannel =
            ManagedChannelBuilder.forTarget("localhost:1").usePlaintext().build()

        override fun createRequestObserver(
            managedChannel: ManagedChannel,
            responseObserver: StreamObserver<StreamingRecognizeResponse>,
        ): StreamObserver<StreamingRecognizeRequest> {
            // The response observer is captured only when the transcriber asks for a request
            // observer, so a test must offer audio before touching responses, or the lateinit read
            // throws.
            responses = responseObserver
            return object : StreamObserver<StreamingRecognizeRequest> {
                override fun onNext(value: StreamingRecognizeRequest) = Unit
                override fun onError(t: Throwable) = Unit
                override fun onCompleted() = Unit
            }
        }
    }

    private val factory = Factory()
    private val states = mutableListOf<TranscriberState>()
    /**
     * Every state is appended in order. The assertions read states.last() right after calling
     * onNext on the test thread.
     */
    private val transcriber = TranscriberImpl(factory, TranscriberConfigurations("localhost:1", "", "t", 3500, " "))
        .also { it.callback = { state -> states += state } }

    /**
     * Builds a response with one result, holding one alternative with a single word.
     */
    private fun response(word: String) = StreamingRecognizeResponse.newBuilder().addResults(
        StreamingRecognitionResult.newBuilder()
            .addAlternatives(SpeechRecognitionAlternative.newBuilder().addWords(WordInfo.newBuilder().setWord(word)))
    ).build()

    @After
    fun release() = transcriber.release()

    @Test
    fun responseWithoutResultsGivesNoText() {
        // Offering audio makes the transcriber open its stream through the factory, which sets
        // responses.
        transcriber.offer(ByteArray(32))
        // A response with no results still gives a TextReceived, with empty content.
        factory.responses.onNext(StreamingRecognizeResponse.getDefaultInstance())
        assertEquals("", (states.last() as TranscriberState.TextReceived).text.content)
        factory.responses.onNext(response("hello"))
        assertEquals("hello", (states.last() as TranscriberState.TextReceived).text.content)
    }

    @Test
    fun responsesAfterCancelAreNotReported() {
        transcriber.offer(ByteArray(32))
        // After offering is cancelled, a late reply must add no TextReceived, so Cancelled stays
        // the last state.
        transcriber.offeringCancelled()
        factory.responses.onNext(response("late"))
        assertEquals(TranscriberState.Cancelled, states.last())
    }
}
