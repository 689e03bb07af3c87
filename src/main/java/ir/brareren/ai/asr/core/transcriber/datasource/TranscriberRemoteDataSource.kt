/*
 * A streaming session offers audio chunks and then finishes or cancels them. It reports state
 * changes and the latest transcribed text to the caller.
 */
package ir.brareren.ai.asr.core.transcriber.datasource

import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import ir.brareren.ai.asr.model.temporal.TemporalString

internal interface TranscriberRemoteDataSource {

    var stateCallback: ((state: TranscriberState) -> Unit)?

    val currentTranscribedText: TemporalString

    fun offer(bytes: ByteArray)

    fun offeringFinished(ignoreTimeOut: Boolean = false)

    fun offeringCancelled()

    fun release()
}
