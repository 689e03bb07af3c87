/*
 * Streams an audio file from a Uri into a remote transcriber and turns the transcriber's reports
 * into FileTranscriberState updates with a progress percentage. start builds a FileStreamer and
 * collects its flow on this scope. The flow sets the audio duration, offers byte chunks to the
 * transcriber and signals the end of the file or a stop. The transcriber answers through
 * transcriberCallback, which records its last state and keeps the latest text. Terminal results,
 * stop, cancel and streamer errors all end in release, which resets progress, publishes Free and
 * shuts down both streamer and transcriber.
 */
package ir.brareren.ai.asr.core.business

import android.net.Uri

import ir.brareren.ai.asr.AsrStateCallback
import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.core.transcriber.datasource.TranscriberRemoteDataSource
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import ir.brareren.ai.asr.model.state.FileTranscriberState
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.utils.FileStreamer

import kotlin.coroutines.CoroutineContext
import kotlin.math.round

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class FileTranscriberBusiness(
    defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    private val transcriber: TranscriberRemoteDataSource,
    private val audioRecorderConfigurations: AudioRecorderConfigurations
) : CoroutineScope {

    override val coroutineContext: CoroutineContext = defaultDispatcher + Job()

    private var lastTranscriberState: TranscriberState? = null
    /**
     * Minus one means no progress computed yet; TextReceived carries it unchanged while
     * audioDuration is zero.
     */
    private var lastProgress: Double = -1.0
    /**
     * Milliseconds of audio, set from the streamer's Loading state; zero disables progress.
     */
    private var audioDuration: Long = 0

    private var fileStreamer: FileStreamer? = null
    internal var currentTranscribedText: TemporalString = TemporalString.empty
        private set

    internal var state: FileTranscriberState = FileTranscriberState.Free
        /**
         * Each assignment notifies the callback, even when the value is the same as before.
         */
        private set(value) {
            field = value
            stateCallback?.onStateChanged(value)
        }

    internal var stateCallback: AsrStateCallback<FileTranscriberState>? = null
        set(value) {
            field = value
            // A newly attached callback is told the current state at once, so it never waits for
            // the next change.
            value?.onStateChanged(state)
        }

    private val transcriberCallback: (TranscriberState) -> Unit = { transcriberState ->
        lastTranscriberState = transcriberState
        when (transcriberState) {
            is TranscriberState.Loading -> {
                send(FileTranscriberState.Loading)
            }

            is TranscriberState.Cancelled -> {
                send(FileTranscriberState.TranscribeCanceled)
                release()
            }

            is TranscriberState.Error -> {
                send(FileTranscriberState.TranscribeError(transcriberState.e))
                release()
            }

            is TranscriberState.Completed -> {
                currentTranscribedText = transcriberState.text
                send(FileTranscriberState.TranscribeFinished(currentTranscribedText, 100.0))
                release()
            }

            is TranscriberState.TextReceived -> {
                currentTranscribedText = transcriberState.text
                if (audioDuration > 0) {
                    // Example: text ending at 750 ms of a 1500 ms file gives 75000 / 1500 = 50.0,
                    // rounded to two decimals.
                    val progress = currentTranscribedText.endTime
                        .toDouble()
                        .times(100)
                        .div(audioDuration)
                        .getRound()
                    // Progress only moves forward and is capped at 100, so a later, shorter end
                    // time never lowers it.
                    if (progress > lastProgress) lastProgress = progress.coerceAtMost(100.0)
                }
                send(FileTranscriberState.TextReceived(currentTranscribedText, lastProgress))
            }

            else -> Unit
        }
    }

    /**
     * Becomes false after release, because release clears lastTranscriberState to null.
     */
    internal val stillTranscribing: Boolean
        get() = lastTranscriberState is TranscriberState.Loading ||
                lastTranscriberState is TranscriberState.TextReceived

    private fun release() {
        lastTranscriberState = null
        lastProgress = -1.0
        // Sent after the terminal state, so callbacks see, for example, TranscribeFinished and
        // then Free.
        send(FileTranscriberState.Free)
        fileStreamer?.stop()
        fileStreamer = null
        transcriber.release()
    }

    internal fun start(uri: Uri) {
        // A second start while a file is still being transcribed is ignored.
        if (stillTranscribing) return

        // The callback is attached before any bytes are offered, so the first transcriber states
        // are not missed.
        transcriber.stateCallback = transcriberCallback
        lastProgress = -1.0
        // Any earlier streamer is stopped before it is replaced.
        fileStreamer?.stop()
        fileStreamer = FileStreamer.create(
            context = ioDispatcher,
            uri = uri,
            bufferSize = audioRecorderConfigurations.bufferSize,
            intervalDelay = 1L,
        )
        launch {
            fileStreamer?.start()?.collect { streamerState ->
                when (streamerState) {
                    is FileStreamer.State.Loading -> {
                        // Multiplied before the division, so the fraction of a second is kept:
                        // 48,000 bytes at 32,000 bytes per second give 1500 ms.
                        audioDuration = streamerState.availableBytes * 1000 / audioRecorderConfigurations.byteRate
                    }

                    is FileStreamer.State.Reading -> {
                        transcriber.offer(streamerState.bytes)
                    }

                    is FileStreamer.State.Finished -> {
                        transcriber.offeringFinished(ignoreTimeOut = true)
                    }

                    is FileStreamer.State.Stopped -> {
                        transcriber.offeringCancelled()
                    }

                    is FileStreamer.State.Error -> {
                        send(FileTranscriberState.TranscribeError(streamerState.e))
                        release()
                    }

                    else -> Unit
                }
            }
        }
    }

    internal fun stop() {
        // Only an active transcription sends TranscribeCanceled; otherwise stop does nothing.
        if (stillTranscribing) {
            send(FileTranscriberState.TranscribeCanceled)
            release()
        }
    }

    internal fun cancel() {
        // Unlike stop, this always releases, so Free is published even when idle.
        release()
    }

    private fun send(value: FileTranscriberState) {
        state = value
    }

    /**
     * Keeps two decimals: 33.3333 becomes round(3333.33) / 100 = 33.33.
     */
    private fun Double.getRound() = round(this * 100) / 100
}
