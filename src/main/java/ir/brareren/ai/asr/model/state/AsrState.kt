package ir.brareren.ai.asr.model.state

/**
 * Common type of the transcriber states.
 * */
interface AsrState
