/*
 * Builds a VoiceTranscriberImpl from the collected configuration; build throws if service
 * parameters were never set.
 */
package ir.brareren.ai.asr.builder

import ir.brareren.ai.asr.VoiceTranscriber
import ir.brareren.ai.asr.core.VoiceTranscriberImpl
import ir.brareren.ai.asr.model.state.VoiceTranscriberState

class VoiceTranscriberBuilder : BaseBuilder<VoiceTranscriberState, VoiceTranscriber>() {

    override fun build(): VoiceTranscriber = VoiceTranscriberImpl(configurations = getTranscriberConfigurations())
}
