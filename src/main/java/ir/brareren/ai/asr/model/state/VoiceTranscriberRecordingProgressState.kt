package ir.brareren.ai.asr.model.state

/**
 * This state holds the state of progress in voice recording.
 *
 * @property amplitude the current amplitude of the microphone.
 * @property maxAmplitude the max amplitude from the beginning of the recording.
 * @property currentDuration the current duration of the recording.
 *
 * */
data class VoiceTranscriberRecordingProgressState(
    val amplitude: Int,
    val maxAmplitude: Int,
    val currentDuration: Long
) : AsrState {
    /**
     * Spelled out by hand so the log label reads "RecordingProgressState" rather than the full
     * class name, while still listing all three fields in declaration order.
     */
    override fun toString(): String {
        return "RecordingProgressState(amplitude=$amplitude, maxAmplitude=$maxAmplitude, currentDuration=$currentDuration)"
    }
}
