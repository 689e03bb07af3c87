/*
 * Drives a record-and-transcribe session by joining an AudioRecorder to a remote transcriber and
 * folding both of their state streams into one VoiceTranscriberState for the caller. start()
 * registers this object's callbacks before starting the recorder. From then on, each recorded
 * chunk is forwarded to transcriber.offer, and each recorder or transcriber state change runs
 * through the matching callback. Text arrives per recording segment and is kept in textMap, keyed
 * by the recorded duration at which that segment began. release() is the single idempotent
 * teardown, and it also posts a delayed Free state.
 */
package ir.brareren.ai.asr.core.business

import android.net.Uri
import ir.brareren.ai.asr.AsrStateCallback
import ir.brareren.ai.asr.core.audiorecorder.AudioRecorder
import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecorderState
import ir.brareren.ai.asr.core.audiorecorder.model.AudioRecordingProgress
import ir.brareren.ai.asr.core.transcriber.datasource.TranscriberRemoteDataSource
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringGroup
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

@Suppress("unused")
internal class VoiceTranscriberBusiness(
        defaultDispatcher: CoroutineDispatcher,
        private val transcriber: TranscriberRemoteDataSource,
        private val audioRecorder: AudioRecorder,
        private val textSeparator: String = " "
) : CoroutineScope {
    companion object {
        private const val TEXT_MAP_KEY_DEFAULT_VALUE = 0L
        private const val TEXT_MAP_KEY_CANCEL_VALUE = -1L
        private const val FREE_STATE_SEND_DELAY_MILLIS: Long = 50L
    }

    /**
     * The scope owns its own Job, so the coroutine that posts the delayed Free state runs
     * independently of the caller's coroutines.
     */
    override val coroutineContext: CoroutineContext = defaultDispatcher + Job()

    private var lastTranscriberState: TranscriberState? = null
    private var lastAudioRecorderState: AudioRecorderState? = null
    private var isInRecording = false
    /**
     * This is the offset key under which the segment being transcribed now stores its text. It
     * moves to pendingPausedDuration only when the transcriber completes while the recorder is
     * paused.
     */
    private var pausedDuration = TEXT_MAP_KEY_DEFAULT_VALUE
    private var pendingPausedDuration = TEXT_MAP_KEY_DEFAULT_VALUE
    private var recordedDuration = 0L
    /**
     * Starts as true, so release() before any start() returns at once. start() clears it, and the
     * first release() sets it again.
     */
    private var isReleased = true
    /**
     * Maps a segment's starting offset to its text. Key 0 holds the merged text of earlier
     * segments, and key -1 is used only by the currentTranscribedText setter.
     */
    private val textMap = mutableMapOf<Long, TemporalString>()

    //state
    internal var state: VoiceTranscriberState = VoiceTranscriberState.Free
        private set(value) {
            field = value
            // Every assignment notifies the listener, even when the new value equals the old one.
            stateCallback?.onStateChanged(value)
        }
    internal var recordingState: VoiceTranscriberRecordingProgressState? = null
        private set(value) {
            field = value
            value?.let {
                recordingStateCallback?.onStateChanged(value)
            }
        }
    internal var stateCallback: @JvmSuppressWildcards AsrStateCallback<VoiceTranscriberState>? = null
        set(value) {
            field = value
            // A newly registered listener is immediately told the current state, so it does not
            // wait for the next change.
            value?.onStateChanged(state)
        }
    internal var recordingStateCallback: @JvmSuppressWildcards AsrStateCallback<VoiceTranscriberRecordingProgressState>? = null


    //get duration and text
    internal var currentTranscribedText: TemporalString
        get() {
            // Each entry is passed through adjustTimestamps with its own key. For example, a
            // segment stored under 5000 is adjusted by 5000 before all entries are joined with
            // textSeparator.
            val textList = textMap.map { it.value.adjustTimestamps(it.key) }
            return TemporalStringGroup.union(textList, textSeparator)
        }
        set(value) {
            textMap.clear()
            textMap[TEXT_MAP_KEY_CANCEL_VALUE] = value
        }

    internal fun getRecordedDuration() = recordedDuration
    internal fun isInRecording() = isInRecording

    //callbacks
    private val audioRecordingCallback: (AudioRecordingProgress) -> Unit = {
        isInRecording = true
        recordingState = VoiceTranscriberRecordingProgressState(it.amplitude,
                                                                it.maxAmplitude,
                                                                it.currentDuration
        )
        transcriber.offer(it.bytes)
    }


    /**
     * Handles recorder state changes. lastAudioRecorderState is stored first so that stop() and
     * the transcriber callback can read it.
     */
    private val audioRecorderCallback: (AudioRecorderState) -> Unit = { audioRecState ->
        lastAudioRecorderState = audioRecState
        when {
            audioRecState is AudioRecorderState.Free -> {
                isInRecording = false
            }
            audioRecState is AudioRecorderState.Recording -> {
                isInRecording = true
                send(VoiceTranscriberState.Recording)
            }
            audioRecState is AudioRecorderState.Paused -> {
                isInRecording = false
                recordedDuration = audioRecState.currentDuration
                send(
                    VoiceTranscriberState.RecordPaused(
                        audioRecState.currentDuration,
                        isStillTranscribing()
                    )
                )
                // The pause offset is only staged here. Applying it now would file the
                // still-arriving text of this segment under the next segment's key.
                pendingPausedDuration = audioRecState.currentDuration
                // Closes the transcriber's input for this segment, so it can complete while the
                // recorder stays paused.
                transcriber.offeringFinished()
            }
            audioRecState is AudioRecorderState.CancelledByDurationLimit -> {
                isInRecording = false
                send(VoiceTranscriberState.RecordCanceledByDurationLimit)
                // The transcriber is cancelled only while it is still working. Its resulting
                // Cancelled state is then kept from sending a second cancellation to the caller.
                if (isStillTranscribing()) {
                    transcriber.offeringCancelled()
                }
            }
            audioRecState is AudioRecorderState.Cancelled -> {
                isInRecording = false
                transcriber.offeringCancelled()
                send(VoiceTranscriberState.RecordCancelled)
                release()
            }
            audioRecState is AudioRecorderState.Error -> {
                isInRecording = false
                send(VoiceTranscriberState.RecordError(audioRecState.e))
                release()
            }
            audioRecState is AudioRecorderState.Finished && lastAudioRecorderState != null -> {
                isInRecording = false
                recordedDuration = audioRecState.totalDuration
                send(
                    VoiceTranscriberState.RecordFinished(
                        audioRecState.totalDuration,
                        isStillTranscribing()
                    )
                )
                // The transcriber may have finished before the recorder. In that case the session
                // ends here. Otherwise input is closed, and the transcriber's Completed callback
                // ends the session later.
                when {
                    lastTranscriberState is TranscriberState.Completed -> {
                        val completedState = lastTranscriberState as TranscriberState.Completed
                        send(VoiceTranscriberState.TranscribeFinished(completedState.text))
                        release()
                    }
                    lastTranscriberState is TranscriberState.Error -> {
                        val errorState = lastTranscriberState as TranscriberState.Error
                        send(VoiceTranscriberState.TranscribeError(errorState.e))
                        release()
                    }
                    else -> {
                        transcriber.offeringFinished()
                        // Only the recorder is released. The transcriber must stay alive to
                        // deliver its final text.
                        audioRecorder.release()
                    }
                }
            }
        }
    }

    private val transcriberCallback: (TranscriberState) -> Unit = { transState: TranscriberState ->
        lastTranscriberState = transState
        when {
            transState is TranscriberState.Free || transState is TranscriberState.Loading -> {
                // nothing to do while idle or loading
            }
            transState is TranscriberState.TextReceived -> {
                // Partial text for the current segment replaces any earlier partial text under the
                // same offset key.
                textMap[pausedDuration] = transState.text
                send(VoiceTranscriberState.TextReceived(currentTranscribedText))
            }
            transState is TranscriberState.Cancelled -> {
                if (lastAudioRecorderState != AudioRecorderState.CancelledByDurationLimit) {
                    send(VoiceTranscriberState.TranscribeCanceled)
                }
                release()
            }
            transState is TranscriberState.Error -> {
                send(VoiceTranscriberState.TranscribeError(transState.e))
                // Only the transcriber is released, so the recorder is not stopped by this branch.
                transcriber.release()
            }
            transState is TranscriberState.Completed -> {
                textMap[pausedDuration] = transState.text
                // Completion while paused means a segment boundary, not the end of the session.
                // For example, after a pause at 5000 ms, the offset becomes 5000 and earlier text
                // is merged under key 0. Text after resuming is then stored under 5000.
                if (audioRecorder.state is AudioRecorderState.Paused) {
                    pausedDuration = pendingPausedDuration
                    flattenTextMap()
                    send(VoiceTranscriberState.TranscribePaused(currentTranscribedText))
                } else {
                    send(VoiceTranscriberState.TranscribeFinished(currentTranscribedText))
                    release()
                }
            }
        }
    }

    //helper methods
    private fun send(value: VoiceTranscriberState) {
        state = value
    }

    private fun release(sendFreeState: Boolean = true) {
        // Makes teardown idempotent, because several callbacks and cancel() can all reach it for
        // the same session.
        if (isReleased) {
            return
        }
        isReleased = true
        textMap.clear()
        lastTranscriberState = null
        lastAudioRecorderState = null
        isInRecording = false
        recordedDuration = 0L
        // Free is posted 50 ms later on the scope's dispatcher. This keeps the terminal state sent
        // just before release current for at least that long.
        if (sendFreeState) {
            launch {
                delay(FREE_STATE_SEND_DELAY_MILLIS)
                send(VoiceTranscriberState.Free)
            }
        }
        transcriber.release()
        audioRecorder.release()
    }


    //trigger methods
    internal fun start(soundUri: Uri? = null) {
        // A second start() while the recorder reports progress is ignored.
        if (isInRecording) {
            return
        }
        isReleased = false
        // Offsets are reset here rather than in release(), so every session starts storing text
        // under key 0.
        pausedDuration = TEXT_MAP_KEY_DEFAULT_VALUE
        pendingPausedDuration = TEXT_MAP_KEY_DEFAULT_VALUE
        isInRecording = true
        recordedDuration = TEXT_MAP_KEY_DEFAULT_VALUE
        send(VoiceTranscriberState.Loading)
        // Callbacks are attached before audioRecorder.start, so the recorder's earliest states are
        // not missed.
        transcriber.stateCallback = transcriberCallback
        audioRecorder.stateCallback = audioRecorderCallback
        audioRecorder.recordingStateCallback = audioRecordingCallback
        audioRecorder.start(soundUri)
    }

    /**
     * Returns false without side effects unless the recorder is currently Recording.
     */
    internal fun pause(): Boolean =
            if (audioRecorder.state is AudioRecorderState.Recording) {
                audioRecorder.pause()
                true
            } else {
                false
            }

    internal fun resume(): Boolean = if (audioRecorder.state is AudioRecorderState.Paused) {
        // The callbacks are reattached before resuming, in case the collaborators dropped them on
        // pause.
        transcriber.stateCallback = transcriberCallback
        audioRecorder.stateCallback = audioRecorderCallback
        audioRecorder.resume()
        true
    } else {
        false
    }

    internal fun stop() {
        // While paused, the accumulated text is the final result. With no recorder state, nothing
        // started, so teardown happens silently without a Free state. Otherwise stopping the
        // recorder leads to the Finished handling.
        when (lastAudioRecorderState) {
            is AudioRecorderState.Paused -> {
                send(VoiceTranscriberState.TranscribeFinished(currentTranscribedText))
                audioRecorder.release()
            }
            null -> release(false)
            else -> {
                audioRecorder.stop()
            }
        }
    }

    internal fun cancel() {
        release()
    }

    /**
     * When the object is finalized, any live session is torn down through cancel().
     */
    protected fun finalize() {
        cancel()
    }

    /**
     * Merges all segments into one entry under key 0. This leaves room for the next segment under
     * its new offset.
     */
    private fun flattenTextMap() {
        val text = currentTranscribedText
        textMap.clear()
        textMap[TEXT_MAP_KEY_DEFAULT_VALUE] = text
    }

    /**
     * Only Loading and TextReceived count as in progress. A missing state, Completed, Error,
     * Cancelled and Free all count as not transcribing.
     */
    private fun isStillTranscribing() = when {
        lastTranscriberState == null -> {
            false
        }
        lastTranscriberState is TranscriberState.Loading -> {
            true
        }
        lastTranscriberState is TranscriberState.TextReceived -> {
            true
        }
        else -> {
            false
        }
    }
}
