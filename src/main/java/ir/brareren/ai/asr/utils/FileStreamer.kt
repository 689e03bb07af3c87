/*
 * Streams the audio of a WAV file as a cold Flow of states. The file opens inside the flow, so a
 * missing file becomes an Error state and is not thrown. The flow skips the header, emits Loading
 * with the byte count left, and then emits one Reading per chunk with a delay between chunks. It
 * ends with Finished at end of file, or with Stopped once stop() has set the flag. The stream is
 * closed in finally on every path.
 */
package ir.brareren.ai.asr.utils

import android.net.Uri
import androidx.core.net.toFile
import ir.brareren.ai.asr.core.audiorecorder.utils.WAVE_HEADER_SIZE
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Streams the audio of a WAV file Uri in chunks of at most [bufferSize] bytes, [intervalDelay] ms
 * apart, skipping the WAV header; blocking file calls run on [context].
 */
internal class FileStreamer private constructor(
    private val context: CoroutineDispatcher,
    private val uri: Uri,
    private val bufferSize: Int,
    private val intervalDelay: Long,
) {

    /**
     * A run emits Loading, then any number of Readings, then Finished, Stopped or Error.
     */
    sealed class State {
        /** The file is open; [availableBytes] audio bytes follow the header. */
        class Loading(val availableBytes: Long) : State()
        class Reading(val bytes: ByteArray) : State()
        object Finished : State()
        object Stopped : State()
        class Error(val e: Exception) : State()
    }

    /**
     * Volatile, so a stop() from another thread is seen by the read loop. The loop checks the flag
     * only between chunks, so one more chunk can still be read.
     */
    @Volatile
    private var isStopped = false

    fun start(): Flow<State> = flow {
        val stream = FileInputStream(uri.toFile())
        try {
            stream.skipSuspending(context, WAVE_HEADER_SIZE.toLong())
            emit(State.Loading(stream.availableSuspending(context).toLong()))
            val buffer = ByteArray(bufferSize)
            // The flag is never reset, so collecting start() again after stop() gives Loading and
            // then Stopped at once; create makes a new streamer.
            while (!isStopped) {
                val count = stream.readSuspending(context, buffer)
                if (count < 0) {
                    emit(State.Finished)
                    return@flow
                }
                // The buffer is reused for every read, so each chunk is copied at its real length.
                // For example, 48,000 bytes read with a 32,000-byte buffer give chunks of 32,000
                // and 16,000.
                emit(State.Reading(buffer.copyOf(count)))
                delay(intervalDelay)
            }
            emit(State.Stopped)
        } finally {
            stream.closeSuspending(context)
        }
    }.catch { emit(State.Error(it as? Exception ?: Exception(it))) }

    fun stop() {
        isStopped = true
    }

    companion object {
        fun create(context: CoroutineDispatcher, uri: Uri, bufferSize: Int, intervalDelay: Long) =
            FileStreamer(context, uri, bufferSize, intervalDelay)
    }
}
