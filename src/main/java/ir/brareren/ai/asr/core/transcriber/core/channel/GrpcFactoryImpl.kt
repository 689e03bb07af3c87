/*
 * Opens a secured gRPC channel to the configured endpoint and starts streaming recognition calls
 * on it. Every call carries the configured service and token through ServiceCredentials.
 */
package ir.brareren.ai.asr.core.transcriber.core.channel

import ai.voice.asr.v1.SpeechGrpc
import ai.voice.asr.v1.SpeechOuterClass

import android.os.Build

import com.squareup.okhttp.ConnectionSpec

import io.grpc.ManagedChannel
import io.grpc.android.AndroidChannelBuilder
import io.grpc.internal.DnsNameResolverProvider
import io.grpc.okhttp.OkHttpChannelProvider
import io.grpc.stub.StreamObserver

import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.transcriber.credentials.ServiceCredentials

import java.util.concurrent.Executors

class GrpcFactoryImpl(private val configurations: TranscriberConfigurations) : GrpcFactory {

    override fun createManagedChannel(): ManagedChannel {
        // Below Lollipop, the channel uses the OkHttp transport with a modern TLS connection spec
        // and DNS name resolution. Newer versions use the Android channel builder with transport
        // security.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            OkHttpChannelProvider().builderForTarget(configurations.endPoint)
                .connectionSpec(ConnectionSpec.MODERN_TLS).nameResolverFactory(
                    DnsNameResolverProvider()
                ).build()
        } else {
            AndroidChannelBuilder.forTarget(configurations.endPoint).useTransportSecurity()
                .executor(Executors.newCachedThreadPool()).build()
        }
    }

    override fun createRequestObserver(
        managedChannel: ManagedChannel,
        responseObserver: StreamObserver<SpeechOuterClass.StreamingRecognizeResponse>,
    ): StreamObserver<SpeechOuterClass.StreamingRecognizeRequest> = ServiceCredentials(
        service = configurations.service,
        token = configurations.token,
    ).let {
        // Each call creates a new cached thread pool for the stub's callbacks, and the returned
        // observer is the request side of the bidirectional stream.
        SpeechGrpc.newStub(managedChannel).withExecutor(Executors.newCachedThreadPool())
            .withCallCredentials(it).streamingRecognize(responseObserver)
    }
}
