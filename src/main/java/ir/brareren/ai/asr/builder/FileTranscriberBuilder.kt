/*
 * Builds a FileTranscriberImpl from the collected configuration; build throws if service
 * parameters were never set.
 */
package ir.brareren.ai.asr.builder

import ir.brareren.ai.asr.FileTranscriber
import ir.brareren.ai.asr.core.FileTranscriberImpl
import ir.brareren.ai.asr.model.state.FileTranscriberState

class FileTranscriberBuilder : BaseBuilder<FileTranscriberState, FileTranscriber>() {

    override fun build(): FileTranscriber = FileTranscriberImpl(configurations = getTranscriberConfigurations())
}
