/*
 * Turns a file of raw PCM into a playable WAV. writeHeader reads the whole file, builds a 44-byte
 * little-endian RIFF header whose size fields come from the PCM length, and rewrites the file as
 * header followed by PCM. The file must hold only headerless PCM when it is called, because
 * whatever it holds is counted as audio data.
 */
package ir.brareren.ai.asr.core.audiorecorder.wave

import android.net.Uri
import androidx.core.net.toFile
import ir.brareren.ai.asr.config.AudioRecorderConfigurations
import ir.brareren.ai.asr.core.audiorecorder.utils.WAVE_HEADER_SIZE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Puts the canonical 44-byte PCM WAV header in front of the raw PCM that a recording wrote to the
 * file, so the file becomes a playable WAV.
 */
internal class WaveHeaderWriter(
    private val dispatcher: CoroutineDispatcher,
    private val audioRecordingInfo: AudioRecorderConfigurations,
    private val fileUri: Uri,
) {

    /**
     * The whole file is held in memory and rewritten, since the header has to come first and its
     * sizes are known only once all the PCM is there.
     */
    suspend fun writeHeader() = withContext(dispatcher) {
        val file = fileUri.toFile()
        val pcm = file.readBytes()
        file.writeBytes(header(pcm.size) + pcm)
    }

    private fun header(dataSize: Int): ByteArray = with(audioRecordingInfo) {
        // The RIFF size counts every byte after its own first 8, so it is 44 - 8 + dataSize; for
        // 1.5 s of 16 kHz 16-bit mono (48,000 bytes) that is 48,036. Block align is channelCount *
        // bitPerSample / 8, which is 2 for 16-bit mono.
        ByteBuffer.allocate(WAVE_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(WAVE_HEADER_SIZE - 8 + dataSize)
            .put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16)
            .putShort(1) // PCM
            .putShort(channelCount.toShort())
            .putInt(sampleRate)
            .putInt(byteRate.toInt())
            .putShort((channelCount * bitPerSample / 8).toShort())
            .putShort(bitPerSample.toShort())
            .put("data".toByteArray()).putInt(dataSize)
            .array()
    }
}
