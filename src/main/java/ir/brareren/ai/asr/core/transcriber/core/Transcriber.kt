/*
 * Defines a speech transcriber that takes streamed audio bytes and reports state to an optional
 * callback.
 */
package ir.brareren.ai.asr.core.transcriber.core

import ir.brareren.ai.asr.core.transcriber.model.TranscriberState

interface Transcriber {
    var callback: ((state: TranscriberState) -> Unit)?
    val state: TranscriberState
    val internalState: Int
    fun offer(bytes: ByteArray)
    fun offeringFinished(ignoreTimeOut: Boolean = false)
    fun offeringCancelled()
    fun release()

}
