/*
 * Implements FileTranscriber over a FileTranscriberBusiness object, built on first use from a gRPC
 * factory, a transcriber factory and a remote data source, all sharing one configuration. State,
 * text, the still-transcribing flag and the callback are read and written straight through that
 * object. start, stop and cancel forward directly, while release cancels and then detaches the
 * callback.
 */
package ir.brareren.ai.asr.core

import android.net.Uri

import ir.brareren.ai.asr.AsrStateCallback
import ir.brareren.ai.asr.FileTranscriber
import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.business.FileTranscriberBusiness
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactory
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactoryImpl
import ir.brareren.ai.asr.core.transcriber.core.factory.TranscriberFactory
import ir.brareren.ai.asr.core.transcriber.core.factory.TranscriberFactoryImpl
import ir.brareren.ai.asr.core.transcriber.datasource.TranscriberRemoteDataSource
import ir.brareren.ai.asr.core.transcriber.datasource.TranscriberRemoteDataSourceImpl
import ir.brareren.ai.asr.model.state.FileTranscriberState
import ir.brareren.ai.asr.model.temporal.TemporalString

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class FileTranscriberImpl(
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    configurations: TranscriberConfigurations
) : FileTranscriber {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses still create a single
     * instance. Any member access, including release, triggers construction.
     */
    private val business: FileTranscriberBusiness by lazy {
        val grpcFactory: GrpcFactory = GrpcFactoryImpl(configurations)
        val transcriberFactory: TranscriberFactory = TranscriberFactoryImpl(grpcFactory, configurations)
        val transcriber: TranscriberRemoteDataSource = TranscriberRemoteDataSourceImpl(transcriberFactory)
        FileTranscriberBusiness(
            defaultDispatcher,
            ioDispatcher,
            transcriber,
            AudioRecorderConfigurations()
        )
    }

    override val state: FileTranscriberState
        get() = business.state


    override val currentTranscribedText: TemporalString
        get() = business.currentTranscribedText

    override val stillTranscribing: Boolean
        get() = business.stillTranscribing

    override var stateCallback: AsrStateCallback<FileTranscriberState>?
        get() = business.stateCallback
        set(value) {
            business.stateCallback = value
        }

    override fun start(uri: Uri) {
        business.start(uri = uri)
    }

    override fun stop() {
        business.stop()
    }

    override fun cancel() {
        business.cancel()
    }

    override fun release() {
        // Cancels before clearing the callback, so the listener stays attached while cancel runs.
        cancel()
        stateCallback = null
    }
}
