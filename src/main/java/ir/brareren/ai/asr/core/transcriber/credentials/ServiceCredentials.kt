/*
 * Attaches the service name and token as ASCII metadata headers to each gRPC call that uses these
 * credentials.
 */
package ir.brareren.ai.asr.core.transcriber.credentials

import io.grpc.CallCredentials
import io.grpc.Metadata
import io.grpc.Status

import java.util.concurrent.Executor

class ServiceCredentials(
    private val service: String,
    private val token: String,
) : CallCredentials() {

    override fun applyRequestMetadata(
        requestInfo: RequestInfo?,
        appExecutor: Executor?,
        applier: MetadataApplier?,
    ) {
        // The headers are built and applied on the executor that gRPC passes in. With a null
        // executor or applier, nothing is applied.
        appExecutor?.execute {
            try {
                applier?.let { metadataApplier ->
                    val headers = Metadata()
                    headers.put(
                        Metadata.Key.of("service", Metadata.ASCII_STRING_MARSHALLER),
                        service,
                    )
                    headers.put(
                        Metadata.Key.of("token", Metadata.ASCII_STRING_MARSHALLER),
                        token,
                    )
                    metadataApplier.apply(headers)
                }
            } catch (e: RuntimeException) {
                // A runtime failure while building or applying the headers fails the call as
                // unauthenticated, with the exception kept as the cause.
                applier?.fail(Status.UNAUTHENTICATED.withCause(e))
            }
        }
    }

    override fun thisUsesUnstableApi() {}
}
