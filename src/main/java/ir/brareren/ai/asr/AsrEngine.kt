/*
 * Common contract for speech engines: a typed state, the text transcribed so far, a settable state
 * listener, release, and a builder entry point.
 */
package ir.brareren.ai.asr

import ir.brareren.ai.asr.builder.Builder
import ir.brareren.ai.asr.model.state.AsrState
import ir.brareren.ai.asr.model.temporal.TemporalString

import kotlin.jvm.JvmStatic

interface AsrEngine<S: AsrState> {

    val state: S

    val currentTranscribedText: TemporalString

    var stateCallback: AsrStateCallback<S>?

    fun release()


    companion object {

        @JvmStatic
        fun builder() = Builder()
    }
}
