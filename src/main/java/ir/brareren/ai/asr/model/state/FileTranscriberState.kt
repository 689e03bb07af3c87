package ir.brareren.ai.asr.model.state

import ir.brareren.ai.asr.model.temporal.TemporalString

/**
 * This class implements [AsrState] and holds transcriber states to be observed by an observer.
 * */
sealed class FileTranscriberState : AsrState {

    /**
     * This class represents an internal state of [ir.brareren.ai.asr.FileTranscriber]. The transcriber is loading and waiting for the response.
     * */
    object Loading : FileTranscriberState()

    /**
     * This class is emitted if the recording is stopped.
     * */
    object Free : FileTranscriberState()

    /**
     * This is an internal state of the app where the transcription is stopped by the user by calling
     * [ir.brareren.ai.asr.FileTranscriber.stop] method.
     * */
    object TranscribeCanceled : FileTranscriberState()

    /**
     * This class is emitted when a part of the text is received.
     *
     * @property text text received so far.
     * @property progress progress of transcription.
     * */
    data class TextReceived(
        val text: TemporalString,
        val progress: Double
    ) : FileTranscriberState()

    /**
     * This class is emitted when the transcription is finished.
     *
     * @property text text of the audio.
     * @property progress progress of transcription.
     * */
    data class TranscribeFinished(
        val text: TemporalString,
        val progress: Double
    ) : FileTranscriberState()

    /**
     * This class is emitted when an error occurs is in transcription progress.
     * */
    data class TranscribeError(val e: Exception) : FileTranscriberState()

    /**
     * Replaces the data-class toString of every subclass, so logging a state prints only its
     * simple class name, such as "TextReceived", and never the transcribed text, progress or
     * exception held inside it. Objects print their own name too, keeping all states in one
     * format.
     */
    override fun toString(): String {
        return this::class.java.simpleName
    }
}
