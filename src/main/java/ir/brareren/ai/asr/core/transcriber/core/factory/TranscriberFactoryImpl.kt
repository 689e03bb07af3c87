/*
 * Creates a new TranscriberImpl on each call, sharing the same gRPC factory and configurations
 * across all of them.
 */
package ir.brareren.ai.asr.core.transcriber.core.factory

import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.transcriber.core.Transcriber
import ir.brareren.ai.asr.core.transcriber.core.TranscriberImpl
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactory

class TranscriberFactoryImpl(
    private val grpcFactory: GrpcFactory,
    private val configurations: TranscriberConfigurations,
) : TranscriberFactory {

    /**
     * Nothing is cached, so every call returns a fresh instance.
     */
    override fun createTranscriber(): Transcriber = TranscriberImpl(grpcFactory, configurations)
}
