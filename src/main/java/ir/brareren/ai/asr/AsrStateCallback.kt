/*
 * Listener for engine state changes, marked to be called on a worker thread.
 */
package ir.brareren.ai.asr

import androidx.annotation.WorkerThread

import ir.brareren.ai.asr.model.state.AsrState

interface AsrStateCallback<S: AsrState> {

    @WorkerThread
    fun onStateChanged(state: S)
}
