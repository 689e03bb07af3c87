/*
 * Stand-in for the remote speech service, which can't be had here: a plain gRPC server for
 * ai.voice.asr.v1.Speech/StreamingRecognize over TLS (the self-signed localhost certificate in
 * stubs/localhost.p12, password "changeit"). It recognises no speech: it finds words as bursts of
 * loud 20 ms frames (the library's own peak-amplitude helper) and names them word1, word2, ... in
 * the order they are heard in the call.
 */
package stubs

import ai.voice.asr.v1.SpeechGrpc
import ai.voice.asr.v1.SpeechOuterClass.Duration
import ai.voice.asr.v1.SpeechOuterClass.RecognitionConfig
import ai.voice.asr.v1.SpeechOuterClass.SpeechRecognitionAlternative
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognitionResult
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import ai.voice.asr.v1.SpeechOuterClass.WordInfo
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.TlsServerCredentials
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import ir.brareren.ai.asr.core.audiorecorder.utils.calculateAmplitude
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory

/**
 * Serves StreamingRecognize over TLS on localhost; port 0 picks a free port, which boundPort reads
 * back after start. Any non-blank token header is accepted without its value being checked. The
 * first request must carry a LINEAR16 config, and its sample rate sets the frame size: 16000 Hz
 * gives 16000 * 20 / 1000 * 2 = 640 bytes. A word closes after 100 ms below a peak amplitude of
 * 1000. An interim result is sent only when a word closes, and the utterance goes out as final
 * after 500 ms of quiet or at stream end.
 */
class SpeechServiceStub(private val port: Int = 0) {

    private lateinit var server: Server

    val boundPort: Int get() = server.port

    fun start(): SpeechServiceStub {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File("stubs/localhost.p12").inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val credentials = TlsServerCredentials.newBuilder().keyManager(*keyManagers).build()
        server = NettyServerBuilder.forAddress(InetSocketAddress("localhost", port), credentials)
            .addService(ServerInterceptors.intercept(SpeechService(), TokenCheck))
            .build()
            .start()
        return this
    }

    fun stop() {
        server.shutdownNow().awaitTermination()
    }

    /** Refuses calls without a non-blank `token` header. */
    private object TokenCheck : ServerInterceptor {
        private val TOKEN = Metadata.Key.of("token", Metadata.ASCII_STRING_MARSHALLER)

        override fun <Q, R> interceptCall(
            call: ServerCall<Q, R>,
            headers: Metadata,
            next: ServerCallHandler<Q, R>,
        ): ServerCall.Listener<Q> {
            if (headers.get(TOKEN).isNullOrBlank()) {
                call.close(Status.UNAUTHENTICATED.withDescription("missing token"), Metadata())
                return object : ServerCall.Listener<Q>() {}
            }
            return next.startCall(call, headers)
        }
    }

    private class SpeechService : SpeechGrpc.SpeechImplBase() {
        override fun streamingRecognize(
            responseObserver: StreamObserver<StreamingRecognizeResponse>,
        ): StreamObserver<StreamingRecognizeRequest> = Recognition(responseObserver)
    }

    /** One call: cuts the audio into frames and groups voiced frames into words and utterances. */
    private class Recognition(
        private val responses: StreamObserver<StreamingRecognizeResponse>,
    ) : StreamObserver<StreamingRecognizeRequest> {
        private var frameBytes = 0
        private var closed = false
        private var pending = ByteArray(0)
        private var frameIndex = 0
        private var wordCount = 0
        private var wordStart = -1
        private var lastVoiced = -1
        private val utterance = mutableListOf<WordInfo>()

        override fun onNext(request: StreamingRecognizeRequest) {
            if (closed) return
            if (frameBytes == 0) {
                val config = request.streamingConfig.config
                if (!request.hasStreamingConfig() || config.encoding != RecognitionConfig.AudioEncoding.LINEAR16 ||
                    config.sampleRateHertz <= 0
                ) {
                    closed = true
                    responses.onError(
                        Status.INVALID_ARGUMENT.withDescription("first request must be a LINEAR16 streaming_config")
                            .asRuntimeException()
                    )
                    return
                }
                frameBytes = config.sampleRateHertz * FRAME_MILLIS / 1000 * 2
                return
            }
            val changed = feed(request.audioContent.toByteArray())
            if (changed) send(isFinal = false)
        }

        override fun onError(t: Throwable) {
            closed = true
        }

        override fun onCompleted() {
            if (closed) return
            closed = true
            if (wordStart >= 0) endWord()
            if (utterance.isNotEmpty()) send(isFinal = true)
            responses.onCompleted()
        }

        /** Returns whether the open utterance got a new word that no final result has sent yet. */
        private fun feed(audio: ByteArray): Boolean {
            pending += audio
            var changed = false
            var offset = 0
            while (pending.size - offset >= frameBytes) {
                val voiced = pending.copyOfRange(offset, offset + frameBytes).calculateAmplitude() >= VOICE_THRESHOLD
                if (voiced) {
                    if (wordStart < 0) wordStart = frameIndex
                    lastVoiced = frameIndex
                } else if (lastVoiced >= 0) {
                    val silentFrames = frameIndex - lastVoiced
                    if (wordStart >= 0 && silentFrames * FRAME_MILLIS >= WORD_GAP_MILLIS) {
                        endWord()
                        changed = true
                    }
                    if (utterance.isNotEmpty() && silentFrames * FRAME_MILLIS >= UTTERANCE_GAP_MILLIS) {
                        send(isFinal = true)
                        changed = false
                    }
                }
                frameIndex++
                offset += frameBytes
            }
            pending = pending.copyOfRange(offset, pending.size)
            return changed
        }

        private fun endWord() {
            wordCount++
            utterance += WordInfo.newBuilder()
                .setWord("word$wordCount")
                .setStartTime(duration(wordStart * FRAME_MILLIS.toLong()))
                .setEndTime(duration((lastVoiced + 1) * FRAME_MILLIS.toLong()))
                .build()
            wordStart = -1
        }

        private fun send(isFinal: Boolean) {
            responses.onNext(
                StreamingRecognizeResponse.newBuilder().addResults(
                    StreamingRecognitionResult.newBuilder()
                        .addAlternatives(SpeechRecognitionAlternative.newBuilder().addAllWords(utterance))
                        .setIsFinal(isFinal)
                ).build()
            )
            if (isFinal) utterance.clear()
        }

        private fun duration(millis: Long): Duration =
            Duration.newBuilder().setSeconds(millis / 1000).setNanos((millis % 1000).toInt() * 1_000_000).build()
    }

    companion object {
        const val FRAME_MILLIS = 20
        const val VOICE_THRESHOLD = 1000
        const val WORD_GAP_MILLIS = 100
        const val UTTERANCE_GAP_MILLIS = 500

        /** Starts the stand-in on localhost at the port given as the first argument. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = SpeechServiceStub(args.firstOrNull()?.toInt() ?: 50051).start()
            println("Speech service stand-in listening on localhost:${stub.boundPort}")
            stub.server.awaitTermination()
        }
    }
}
