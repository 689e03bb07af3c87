package ir.brareren.ai.asr

import android.net.Uri

import ir.brareren.ai.asr.model.state.FileTranscriberState

/**
 * The interface that is responsible to transcribes a give audio file.
 */
interface FileTranscriber :
    AsrEngine<FileTranscriberState> {

    /**
     * Reflects the business layer's flag at the moment of reading.
     */
    val stillTranscribing: Boolean

    /**
     * Start the process of transcribing the audio file or resuming it if it's previously paused.
     * @param uri Uri of audio file which is obtained from SAF
     */
    fun start(uri: Uri)


    /**
     * Stop the process of transcribing the audio file and go to [FileTranscriberState.FINISHED] state.
     * Calling this will not cause an exception.
     */
    fun stop()


    /**
     * Cancel the process and release the resources.
     * Calling this will not cause an exception.
     */
    fun cancel()
}
