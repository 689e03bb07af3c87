/*
 * Describes the PCM capture format and derives channel count, bit depth, byte rate and buffer size
 * from it; the defaults are 16 kHz, mono, 16-bit.
 */
package ir.brareren.ai.asr.config

import android.media.AudioFormat
import android.media.AudioRecord

class AudioRecorderConfigurations(
    val sampleRate: Int = 16000,
    val channels: Int = AudioFormat.CHANNEL_IN_MONO,
    val audioEncoding: Int = AudioFormat.ENCODING_PCM_16BIT,
    val recordingDurationThreshold: Long = 1000
) {

    /**
     * Any channel mask other than mono counts as two channels.
     */
    val channelCount: Int
        get() = if (channels == AudioFormat.CHANNEL_IN_MONO) 1 else 2

    /**
     * With the defaults: 16 bits × 16000 × 1 channel / 8 gives 32000 bytes per second.
     */
    val byteRate: Long
        get() = (bitPerSample * sampleRate * channelCount / 8).toLong()

    /**
     * Unrecognised encodings fall back to 16 bits.
     */
    val bitPerSample: Int
        get() = when (audioEncoding) {
            AudioFormat.ENCODING_PCM_16BIT -> 16
            AudioFormat.ENCODING_PCM_8BIT -> 8
            else -> 16
        }

    /**
     * Asks AudioRecord again on every read.
     */
    val bufferSize: Int
        get() = AudioRecord.getMinBufferSize(
            sampleRate, channels, audioEncoding
        )


    companion object {
        val default = AudioRecorderConfigurations()
    }
}
