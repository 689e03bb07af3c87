package ir.brareren.ai.asr.core.audiorecorder.utils

import android.net.Uri
import androidx.core.net.toFile
import ir.brareren.ai.asr.core.audiorecorder.exception.OutputPathNotFoundException
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Peak absolute value of the 16-bit little-endian samples; a trailing odd byte is ignored.
 */
internal fun ByteArray.calculateAmplitude(): Int {
    var max = 0
    // The bound size - 1 keeps i + 1 in range, so an odd trailing byte is skipped and an empty or
    // one-byte array gives 0.
    for (i in 0 until size - 1 step 2) {
        // The high byte keeps its sign and the low byte is masked so it isn't sign-extended; bytes
        // 0x00, 0x80 give -32768, whose abs is 32768.
        val sample = ((this[i + 1].toInt() shl 8) or (this[i].toInt() and 0xFF)).toShort().toInt()
        max = maxOf(max, abs(sample))
    }
    return max
}

/**
 * Opens the file behind a file Uri for writing from its start.
 */
internal fun Uri.outputStream(): FileOutputStream =
    try {
        // Opening truncates an existing file, so a new recording never keeps old bytes.
        FileOutputStream(toFile())
    } catch (e: FileNotFoundException) {
        // Rethrown as a recorder failure so callers handle a bad output path like any other
        // recording error.
        throw OutputPathNotFoundException(e.message, e)
    }

/**
 * The output twins of the FileInputStream helpers in utils/FileUtils.kt: each runs the blocking
 * call on the given dispatcher.
 */
internal suspend fun FileOutputStream.writeSuspending(dispatcher: CoroutineDispatcher, bytes: ByteArray) =
    withContext(dispatcher) { write(bytes) }

internal suspend fun FileOutputStream.flushSuspending(dispatcher: CoroutineDispatcher) = withContext(dispatcher) { flush() }

internal suspend fun FileOutputStream.closeSuspending(dispatcher: CoroutineDispatcher) = withContext(dispatcher) { close() }
