/*
 * Creates Transcriber instances on demand, one per call.
 */
package ir.brareren.ai.asr.core.transcriber.core.factory

import ir.brareren.ai.asr.core.transcriber.core.Transcriber

interface TranscriberFactory {

    fun createTranscriber(): Transcriber
}
