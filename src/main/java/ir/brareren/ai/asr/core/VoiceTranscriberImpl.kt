/*
 * Exposes the transcriber contract through one VoiceTranscriberBusiness that is built on first
 * use. Each member except release forwards straight to it. Building it wires a gRPC-backed remote
 * transcriber and a WAV-based audio recorder, hands them the injected dispatchers, and passes the
 * configured text separator to the business. Callbacks are stored on the business, so whatever is
 * set here is what it reports to.
 */
package ir.brareren.ai.asr.core

import android.Manifest
import android.net.Uri

import androidx.annotation.RequiresPermission

import ir.brareren.ai.asr.AsrStateCallback
import ir.brareren.ai.asr.VoiceTranscriber
import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.audiorecorder.AudioRecorderImpl
import ir.brareren.ai.asr.core.audiorecorder.wave.WaveRecorder
import ir.brareren.ai.asr.core.business.VoiceTranscriberBusiness
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactoryImpl
import ir.brareren.ai.asr.core.transcriber.core.factory.TranscriberFactoryImpl
import ir.brareren.ai.asr.core.transcriber.datasource.TranscriberRemoteDataSourceImpl
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState
import ir.brareren.ai.asr.model.temporal.TemporalString

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class VoiceTranscriberImpl(
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    configurations: TranscriberConfigurations,
) : VoiceTranscriber {
    /**
     * Nothing is created until a member first reads business, and release also triggers the build
     * because it calls cancel.
     */
    private val business: VoiceTranscriberBusiness by lazy {
        val grpcFactory = GrpcFactoryImpl(configurations)
        val transcriberFactory = TranscriberFactoryImpl(grpcFactory, configurations)
        val transcriber = TranscriberRemoteDataSourceImpl(transcriberFactory)
        // Recorder settings always come from AudioRecorderConfigurations.default, so the
        // transcriber configurations passed in do not change buffer size, byte rate or duration
        // threshold.
        val audioRecorderConfigurations = AudioRecorderConfigurations.default
        // ioDispatcher reaches only the wave recorder, while defaultDispatcher is shared by the
        // recorder and the business.
        val waveRecorder = WaveRecorder(defaultDispatcher, ioDispatcher, audioRecorderConfigurations)
        val audioRecorder = AudioRecorderImpl(audioRecorderConfigurations, waveRecorder)
        VoiceTranscriberBusiness(defaultDispatcher, transcriber, audioRecorder, configurations.textSeparator)
    }

    override val state: VoiceTranscriberState
        get() = business.state

    override val recordingState: VoiceTranscriberRecordingProgressState?
        get() = business.recordingState

    override var stateCallback: AsrStateCallback<VoiceTranscriberState>?
        get() = business.stateCallback
        set(value) {
            business.stateCallback = value
        }

    override var recordingStateCallback: AsrStateCallback<VoiceTranscriberRecordingProgressState>?
        get() = business.recordingStateCallback
        set(value) {
            business.recordingStateCallback = value
        }

    override fun isInRecording(): Boolean = business.isInRecording()

    override val recordingDuration: Long
        get() = business.getRecordedDuration()

    override val currentTranscribedText: TemporalString
        get() = business.currentTranscribedText

    override fun start(uri: Uri?) = business.start(uri)

    override fun pause(): Boolean = business.pause()

    /**
     * Only resume carries the RECORD_AUDIO requirement in this class, and start has no such
     * annotation.
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    override fun resume(): Boolean = business.resume()

    override fun stop() = business.stop()

    override fun cancel() = business.cancel()

    override fun release() {
        // Cancelling before the callbacks are cleared means any state the business reports during
        // cancel still reaches the callbacks that were set.
        cancel()
        stateCallback = null
        recordingStateCallback = null
    }
}
