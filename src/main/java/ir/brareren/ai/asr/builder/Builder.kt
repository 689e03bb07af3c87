/*
 * Entry point that picks either a file or a voice transcriber builder.
 */
package ir.brareren.ai.asr.builder

class Builder {

    fun asFileTranscriber() = FileTranscriberBuilder()

    fun asVoiceTranscriber() = VoiceTranscriberBuilder()

}
