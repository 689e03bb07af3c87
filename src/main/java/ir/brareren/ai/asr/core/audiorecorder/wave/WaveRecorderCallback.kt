package ir.brareren.ai.asr.core.audiorecorder.wave

/**
 * Receives audio chunks and the end of a recording from WaveRecorder.
 */
interface WaveRecorderCallback {

    /**
     * Called with each chunk of recorded audio data and its amplitude.
     */
    fun onRecording(data: ByteArray, amplitude: Int)

    /**
     * Called when recording has finished.
     */
    fun onRecordingFinished()
}
