package ir.brareren.ai.asr.core.audiorecorder.model

/**
 * Represents the progress of an ongoing audio recording.
 *
 * @property bytes The byte array containing the raw audio data.
 * @property amplitude The amplitude of the recorded audio.
 * @property maxAmplitude The maximum possible amplitude value.
 * @property currentDuration The current total duration of the recording.
 */
class AudioRecordingProgress(
    val bytes: ByteArray,
    val amplitude: Int,
    val maxAmplitude: Int,
    val currentDuration: Long,
)
