/*
 * Builds the gRPC channel and the streaming recognition call that audio requests are sent through.
 */
package ir.brareren.ai.asr.core.transcriber.core.channel

import ai.voice.asr.v1.SpeechOuterClass

import io.grpc.ManagedChannel
import io.grpc.stub.StreamObserver

interface GrpcFactory {

    fun createManagedChannel(): ManagedChannel

    /**
     * Returns the request side of a bidirectional stream, while responses arrive on the given
     * observer.
     */
    fun createRequestObserver(
        managedChannel: ManagedChannel,
        responseObserver: StreamObserver<SpeechOuterClass.StreamingRecognizeResponse>,
    ): StreamObserver<SpeechOuterClass.StreamingRecognizeRequest>
}
