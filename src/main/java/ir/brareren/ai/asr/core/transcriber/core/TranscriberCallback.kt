/*
 * Callback type that receives each transcriber state change; null means none.
 */
package ir.brareren.ai.asr.core.transcriber.core

import ir.brareren.ai.asr.core.transcriber.model.TranscriberState

internal typealias TranscriberCallback = ((state : TranscriberState) -> Unit)?
